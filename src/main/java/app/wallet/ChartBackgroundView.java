package app.wallet;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.telbeto.wallet.MainActivity;

/**
 * Draws a vertical gradient with fixed dots and one diagonal line.
 */
public final class ChartBackgroundView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Positions are fractions of the view size. On a 1000 px wide view, dot 0 sits at x = 80.
     */
    public final float[] dotX = {0.08f, 0.19f, 0.31f, 0.43f, 0.58f, 0.71f, 0.83f, 0.92f, 0.24f, 0.67f};
    public final float[] dotY = {0.12f, 0.31f, 0.18f, 0.41f, 0.16f, 0.33f, 0.22f, 0.46f, 0.68f, 0.75f};

    public ChartBackgroundView(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Paint paint = this.paint;
        paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height, 0xFF050918, 0xFF081631, Shader.TileMode.CLAMP));
        float f = width;
        float f2 = height;
        canvas.drawRect(0.0f, 0.0f, f, f2, paint);
        // The shader has to be cleared, or it would override the solid colour for the dots and
        // line.
        paint.setShader(null);
        paint.setColor(0x557AA3FF);
        for (int i = 0; i < this.dotX.length; i++) {
            // Every third dot (i = 0, 3, 6, 9) uses the larger radius.
            canvas.drawCircle(this.dotX[i] * f, this.dotY[i] * f2, i % 3 == 0 ? 2.2f : 1.4f, paint);
        }
        paint.setColor(0x2200D7F2);
        paint.setStrokeWidth(1.2f);
        canvas.drawLine(f * 0.06f, 0.22f * f2, f * 0.9f, f2 * 0.55f, paint);
    }
}
