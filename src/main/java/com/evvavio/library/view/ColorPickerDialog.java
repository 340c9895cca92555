/*
 * Shows, inside the dialog, a view two thirds as wide as the shorter screen side, with a hue ring,
 * a centre circle filled with the picked colour, and a black-to-white bar under the ring. The
 * picked colour lives in _color and the hue in _hsv. A touch down decides whether the gesture
 * works the bar, the centre or the hue, and move events keep editing that part. Only a press and a
 * release both inside the centre report _color to the listener, and that also closes the dialog.
 */
package com.evvavio.library.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.evvavio.library.common.LibraryApp;

/**
 * Picks a colour: the ring chooses the hue, the bar below runs from black through that hue to
 * white, and a tap on the centre circle, which shows the colour, hands it to the listener.
 */
public class ColorPickerDialog extends Dialog {
    private final LibraryApp _app;
    private final int _initialColor;
    private final OnColorChangedListener _listener;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(LibraryApp app, Context context, int initialColor, OnColorChangedListener listener) {
        super(context);
        _app = app;
        _initialColor = initialColor;
        _listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is made here, so the caller may still request window features after the
        // constructor.
        setContentView(new ColorPickerView(getContext(), _app.getScreenUtils().getScreenWidthMin() * 2 / 3));
    }

    private class ColorPickerView extends View {
        private static final int ALPHA = 0xFF000000;
        private final int _size;
        private final float _ringWidth;
        private final float _barTop;
        private final float _barHeight;
        private final Paint _ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint _barPaint = new Paint();
        private final Paint _centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] _hsv = new float[3];
        private int _color;
        private boolean _inCenter;
        private boolean _inBar;

        /**
         * With size 300, the ring is 37.5 wide and the bar is 37.5 high starting at 318.75, so
         * onMeasure reports 300 by 356.
         */
        ColorPickerView(Context context, int size) {
            super(context);
            _size = size;
            _ringWidth = size / 8f;
            _barHeight = size / 8f;
            _barTop = size + _barHeight / 2;
            _ringPaint.setStyle(Paint.Style.STROKE);
            _ringPaint.setStrokeWidth(_ringWidth);
            // Clockwise from 3 o'clock, as the hue grows.
            _ringPaint.setShader(new SweepGradient(size / 2f, size / 2f, new int[]{Color.RED, Color.YELLOW,
                    Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
            _color = _initialColor;
            // _color keeps the initial colour as given; only its hue is passed on, so the bar
            // starts from the fully saturated version of that hue.
            Color.colorToHSV(_initialColor, _hsv);
            setHue(_hsv[0]);
        }

        private void setHue(float hue) {
            _hsv[0] = hue;
            int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
            _barPaint.setShader(new LinearGradient(0, 0, _size, 0, new int[]{Color.BLACK, pure, Color.WHITE}, null,
                    Shader.TileMode.CLAMP));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(_size, (int) (_barTop + _barHeight));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float c = _size / 2f;
            // The stroke straddles its radius, so c minus half the stroke width keeps the ring
            // inside the square. The centre circle's radius, c minus twice the width, leaves one
            // ring width of space, giving radius 75 for size 300.
            canvas.drawCircle(c, c, c - _ringWidth / 2, _ringPaint);
            // Colours without alpha, such as the stored default 0xFFFFFF, are shown opaque.
            _centerPaint.setColor(_color | ALPHA);
            canvas.drawCircle(c, c, c - _ringWidth * 2, _centerPaint);
            canvas.drawRect(0, _barTop, _size, _barTop + _barHeight, _barPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float c = _size / 2f;
            float x = event.getX() - c;
            float y = event.getY() - c;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The part is chosen once per gesture, so a drag that starts on the ring and
                // slides into the bar keeps changing the hue.
                _inBar = event.getY() >= _barTop;
                // Any touch above the bar and outside the centre circle picks a hue, the corners
                // included.
                _inCenter = !_inBar && Math.hypot(x, y) < c - _ringWidth * 2;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (_inBar) {
                        // Black at the left end, the pure hue in the middle, white at the right.
                        float t = Math.max(0f, Math.min(1f, event.getX() / _size));
                        int pure = Color.HSVToColor(new float[]{_hsv[0], 1f, 1f});
                        _color = t < 0.5f ? mix(Color.BLACK, pure, t * 2) : mix(pure, Color.WHITE, t * 2 - 1);
                    } else if (!_inCenter) {
                        // Screen y grows downward, so the angle grows clockwise like the ring's
                        // gradient. A touch straight below the centre gives pi/2, unit 0.25 and
                        // hue 90, which lies between yellow and green.
                        double angle = Math.atan2(y, x);
                        float unit = (float) (angle / (2 * Math.PI));
                        // Touches above the centre give negative angles; adding 1 maps, for
                        // example, -0.25 to 0.75, which is hue 270.
                        if (unit < 0)
                            unit += 1;
                        setHue(unit * 360f);
                        _color = Color.HSVToColor(new float[]{_hsv[0], 1f, 1f});
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting outside the centre cancels the pick and leaves the dialog open.
                    if (_inCenter && Math.hypot(x, y) < c - _ringWidth * 2) {
                        _listener.colorChanged(_color);
                        dismiss();
                    }
                    break;
            }
            return true;
        }

        private int mix(int from, int to, float t) {
            // Each channel is blended linearly and rounded; Color.rgb yields an opaque colour, so
            // picks from the bar always carry full alpha.
            return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                    Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                    Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
        }
    }
}
