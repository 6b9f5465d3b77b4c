/*
 * Draws a fixed-size round button in onDraw from its type and pixel size, using no drawable
 * resources: a filled circle first, then a stroked symbol over it.
 */
package cn.com.garrolix.corelib.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * description: 放弃(返回)或者确认的圆形按钮, drawn: a grey circle with a back arrow (type 1) or a
 * white circle with a green tick (type 2), size pixels square.
 */
public class TypeButton extends View {

    static final int TYPE_CANCEL = 1;
    static final int TYPE_CONFIRM = 2;

    private final int buttonType;
    private final int buttonSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TypeButton(Context context, int type, int size) {
        super(context);
        buttonType = type;
        buttonSize = size;
        // Any type other than TYPE_CONFIRM is announced and drawn as the back button.
        setContentDescription(type == TYPE_CONFIRM ? "确认" : "返回");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always exactly size by size pixels; the parent's measure specs are ignored.
        setMeasuredDimension(buttonSize, buttonSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = buttonSize / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(buttonType == TYPE_CONFIRM ? Color.WHITE : 0xEEDCDCDC);
        canvas.drawCircle(r, r, r, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke grows with size: 100 px gives 4 px.
        paint.setStrokeWidth(buttonSize / 50f + 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // For size 100, r is 50 and u is 10, so the tick runs (30,50), (45,65), (70,35).
        float u = buttonSize / 10f;
        // The Path field is reused across draws, so without clearing earlier strokes would repeat.
        path.reset();
        if (buttonType == TYPE_CONFIRM) {
            paint.setColor(0xFF00CC00);
            path.moveTo(r - 2 * u, r);
            path.lineTo(r - u / 2, r + 1.5f * u);
            path.lineTo(r + 2 * u, r - 1.5f * u);
        } else {
            paint.setColor(Color.BLACK);
            path.moveTo(r + 1.5f * u, r);
            path.lineTo(r - 2 * u, r);
            // moveTo starts the arrowhead as a separate stroke: for size 100, from (45,35) to the
            // tip (30,50) to (45,65).
            path.moveTo(r - u / 2, r - 1.5f * u);
            path.lineTo(r - 2 * u, r);
            path.lineTo(r - u / 2, r + 1.5f * u);
        }
        canvas.drawPath(path, paint);
    }
}
