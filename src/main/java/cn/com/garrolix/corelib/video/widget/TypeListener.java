/*
 * One callback for discarding a capture, one for accepting it.
 */
package cn.com.garrolix.corelib.video.widget;

/**
 * description: 放弃或者确认拍摄结果的回调
 */
public interface TypeListener {

    void cancel();

    void confirm();
}
