package ca.elnoren.locations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.RotateDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card for one person showing name, distance, activity icon and an arrow. The arrow angle is the
 * person's direction minus the map bearing.
 */
public class CardView extends LinearLayout {
    private float direction = 0;
    private float map_bearing = 0;
    private String personId;

    public CardView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.card_background);
    }

    public void setPersonId(String id) {
        personId = id;
    }

    public String getPersonId() {
        return personId;
    }

    public void setName(String name) {
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(name);
    }

    public void setActivityIcon(Bitmap bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.activity);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Tints drawableId with color. The first matrix inverts RGB (255 - c) and keeps alpha. The
     * second scales each channel by its component of color divided by 350. A black pixel with
     * color red 255 ends near 255*255/350 = 186 red, and a white pixel ends black.
     */
    public void setActivityIcon(int drawableId, int color) {
        Paint paint = new Paint();

        ColorMatrix invertMatrix = new ColorMatrix(new float[] {
            -1, 0, 0, 0, 255, // red
            0, -1, 0, 0, 255, // green
            0, 0, -1, 0, 255, // blue
            0, 0, 0, 1, 0 // alpha
        });
        ColorMatrix tintMatrix = new ColorMatrix(new float[] {
            Color.red(color) / 350.0f, 0, 0, 0, 0, // red
            0, Color.green(color) / 350.0f, 0, 0, 0, // green
            0, 0, Color.blue(color) / 350.0f, 0, 0, // blue
            0, 0, 0, 1, 0 // alpha
        });

        ColorMatrix cm = new ColorMatrix(tintMatrix);
        // preConcat makes cm equal to tintMatrix times invertMatrix, so the inversion is applied
        // before the scaling.
        cm.preConcat(invertMatrix); // combine matrices
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        // The filter only takes effect while drawing, so the icon is painted onto a new same-size
        // ARGB_8888 bitmap.
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        c.drawBitmap(bitmap, 0, 0, paint);
        setActivityIcon(b);
    }

    public void setDistance(float meters) {
        String text;
        if (meters > 500) {
            // 499 m shows "499m". 1234 m uses one significant digit and shows "1km". From 9500 m,
            // where one significant digit would print as "1e+01", it rounds: 12345 m gives "12km".
            text = ((meters >= 9500) ? Math.round(meters / 1000) : String.format("%.1g", (meters / 1000))) + "km";
        } else {
            text = Math.round(meters) + "m";
        }

        TextView textView = (TextView) findViewById(R.id.distance);
        textView.setText(text);
    }

    public void setDirection(float degrees) {
        direction = degrees;
        setArrowDirection();
    }

    public void setBearing(float degrees) {
        map_bearing = degrees;
        setArrowDirection();
    }

    public void setArrowVisible(boolean b) {
        View v = findViewById(R.id.directionLayout);
        v.setVisibility((b) ? View.VISIBLE : View.GONE);
    }

    private void setArrowDirection() {
        // For inputs in 0..360 the difference lies in (-360, 360), so adding 360 once is enough.
        // Example: direction 30, bearing 90 gives -60, then 300, then level 8333 of 10000.
        int degrees = Math.round(direction - map_bearing);
        if (degrees < 0) {
            degrees += 360;
        }

        ImageView image = (ImageView) findViewById(R.id.direction);
        RotateDrawable drawable = (RotateDrawable) image.getDrawable();
        drawable.setLevel(degrees * 10000 / 360);
    }
}
