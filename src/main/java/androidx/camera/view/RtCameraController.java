package androidx.camera.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.camera.core.Camera;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.video.AudioConfig;
import androidx.camera.view.video.OnVideoSavedCallback;
import androidx.camera.view.video.OutputFileOptions;
import androidx.camera.view.video.OutputFileResults;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * A CameraController bound to a lifecycle, with the old video API (a file, an executor and an
 * OnVideoSavedCallback) over CameraX's recordings and listeners for the preview's pinch and tap
 * gestures. It lives in CameraX's package to take over the controller's package-private hooks.
 */
public class RtCameraController extends CameraController {

    public interface OnPinchToZoomListener {
        void onPinchToZoom(LiveData<ZoomState> zoomState);
    }

    public interface OnTapToFocusListener {
        void onTapToFocus(float x, float y);
    }

    private final Context mContext;
    private LifecycleOwner mLifecycleOwner;
    private Recording mRecording;
    private OnPinchToZoomListener mOnPinchToZoomListener;
    private OnTapToFocusListener mOnTapToFocusListener;

    public RtCameraController(Context context) {
        super(context, cameraProvider(context));
        mContext = context.getApplicationContext();
    }

    /**
     * CameraX's provider, as CameraController(Context) gets it; where CameraX cannot start (no
     * camera implementation or service on the device) a failed future leaves the controller
     * without a camera instead of failing its construction.
     */
    private static ListenableFuture<ProcessCameraProviderWrapper> cameraProvider(Context context) {
        try {
            return Futures.transform(ProcessCameraProvider.getInstance(context),
                    ProcessCameraProviderWrapperImpl::new, CameraXExecutors.directExecutor());
        } catch (IllegalStateException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /** The camera opens and closes with the owner's lifecycle, once CameraX is ready. */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        startCameraAndTrackStates();
    }

    @Override
    Camera startCamera() {
        // Null while CameraX is not initialised, nothing is bound yet or no camera fits.
        if (mLifecycleOwner == null || mCameraProvider == null) {
            return null;
        }
        UseCaseGroup useCaseGroup = createUseCaseGroup();
        if (useCaseGroup == null) {
            return null;
        }
        try {
            return mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, useCaseGroup);
        } catch (IllegalArgumentException e) {
            // No camera on the device fits the selector: the screen stays open without one.
            Log.w("RtCameraController", "No camera bound: " + e.getMessage());
            return null;
        }
    }

    /**
     * Records into the options' file, with sound when the microphone is permitted. The callback
     * hears on the executor once the recording is finalised, or at once when it cannot start (no
     * camera bound, video capture off, another recording running).
     */
    public void startRecording(OutputFileOptions outputFileOptions, Executor executor,
                               OnVideoSavedCallback callback) {
        boolean audio = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        try {
            mRecording = startRecording(new FileOutputOptions.Builder(outputFileOptions.getFile()).build(),
                    audio ? AudioConfig.create(true) : AudioConfig.AUDIO_DISABLED, executor,
                    toVideoSavedListener(callback));
        } catch (RuntimeException e) {
            executor.execute(() -> callback.onError(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE,
                    "Recording did not start: " + e.getMessage(), e));
        }
    }

    private static Consumer<VideoRecordEvent> toVideoSavedListener(OnVideoSavedCallback callback) {
        return event -> {
            if (!(event instanceof VideoRecordEvent.Finalize)) {
                return;
            }
            VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
            if (finalize.hasError()) {
                callback.onError(finalize.getError(), "Recording failed with error " + finalize.getError(),
                        finalize.getCause());
            } else {
                callback.onVideoSaved(new OutputFileResults());
            }
        };
    }

    /** Stops the recording started here, if any; its callback then hears the result. */
    public void stopRecording() {
        if (mRecording != null) {
            mRecording.stop();
            mRecording = null;
        }
    }

    public void setOnPinchToZoomListener(OnPinchToZoomListener listener) {
        mOnPinchToZoomListener = listener;
    }

    public void setOnTapToFocusListener(OnTapToFocusListener listener) {
        mOnTapToFocusListener = listener;
    }

    @Override
    void onPinchToZoom(float pinchToZoomScale) {
        super.onPinchToZoom(pinchToZoomScale);
        // Without a camera the gesture zooms nothing and there is no zoom state to show.
        if (mOnPinchToZoomListener != null && mCamera != null && isPinchToZoomEnabled()) {
            mOnPinchToZoomListener.onPinchToZoom(getZoomState());
        }
    }

    @Override
    void onTapToFocus(MeteringPointFactory meteringPointFactory, float x, float y) {
        super.onTapToFocus(meteringPointFactory, x, y);
        if (mOnTapToFocusListener != null && mCamera != null && isTapToFocusEnabled()) {
            mOnTapToFocusListener.onTapToFocus(x, y);
        }
    }
}
