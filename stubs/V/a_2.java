// Stand-in for media3's Cue (minified V.a_2) and its Builder (b_2): a bitmap cue with its position,
// line, anchors and size, as fractions of the display.
package V;

import android.graphics.Bitmap;

public final class a_2 {
    public final Bitmap bitmap;
    public final float position;
    public final int positionAnchor;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float size;
    public final float bitmapHeight;

    private a_2(b_2 builder) {
        bitmap = builder.bitmap;
        position = builder.position;
        positionAnchor = builder.positionAnchor;
        line = builder.line;
        lineType = builder.lineType;
        lineAnchor = builder.lineAnchor;
        size = builder.size;
        bitmapHeight = builder.bitmapHeight;
    }

    public static final class b_2 {
        private Bitmap bitmap;
        private float position;
        private int positionAnchor;
        private float line;
        private int lineType;
        private int lineAnchor;
        private float size;
        private float bitmapHeight;

        public b_2 f(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public b_2 k(float position) {
            this.position = position;
            return this;
        }

        public b_2 l(int positionAnchor) {
            this.positionAnchor = positionAnchor;
            return this;
        }

        public b_2 h(float line, int lineType) {
            this.line = line;
            this.lineType = lineType;
            return this;
        }

        public b_2 i(int lineAnchor) {
            this.lineAnchor = lineAnchor;
            return this;
        }

        public b_2 n(float size) {
            this.size = size;
            return this;
        }

        public b_2 g(float bitmapHeight) {
            this.bitmapHeight = bitmapHeight;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
