/*
 * Draws a qibla compass: a dial bitmap turned by the heading passed to setDirections, plus a pin
 * bitmap turned by the bearing from the stored latitude and longitude to fixed coordinates. init
 * decodes both bitmaps and sizes the view to twice the dial. The dial is drawn offset by half its
 * size, so it sits centred. setDirections rebuilds the pin matrix and invalidates. onDraw then
 * rotates the whole canvas by minus the heading, so the pin turns with the dial.
 */
package com.prirovio.alquran.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.prirovio.alquran.R;

@SuppressLint("ViewConstructor")
public class MyCompass extends View {

    private float rotation = 0;
    private Bitmap compassBitmap;
    private Bitmap pinBitmap;
    private Matrix matrix = new Matrix();
    private int width = 240;
    private int height = 240;
    private float centerX = 240 * 0.5f;
    private float centerY = 240 * 0.5f;
    private double latitude;
    private double longitude;



    public MyCompass(Context context, double latitude, double longitude) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;

        init();

    }

    private void init() {
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qibla_pin);

        compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qibla_compass);
        int width = compassBitmap.getWidth();
        int height = compassBitmap.getHeight();
        this.width = width * 2;
        this.height = height * 2;
        centerX = this.width * 0.5f;
        centerY = this.height * 0.5f;


        // Until setDirections is first called, the pin is only centred, not rotated.
        matrix.postTranslate(centerX - (pinBitmap.getWidth() / 2), centerY - (pinBitmap.getHeight() / 2));

        //redraw it
        invalidate();
    }

    //get qibla angle (bearing from the current location to the Kaaba)
    private double getDegree() {
        double phi = Math.toRadians(latitude);
        double phiK = Math.toRadians(21.4225368);
        double deltaLambda = Math.toRadians(39.8261937 - longitude);
        double qiblaAngle = Math.toDegrees(Math.atan2(
                Math.sin(deltaLambda) * Math.cos(phiK),
                Math.cos(phi) * Math.sin(phiK) - Math.sin(phi) * Math.cos(phiK) * Math.cos(deltaLambda)
        ));
        // atan2 gives -180..180; adding 360 and taking the remainder maps it into 0..360, e.g. -90
        // becomes 270.
        return (qiblaAngle + 360) % 360;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        //rotate the compass
        canvas.rotate(-rotation, centerX, centerY);

        //draw our compass on canvas
        canvas.drawBitmap(compassBitmap, compassBitmap.getWidth() / 2, compassBitmap.getHeight() / 2, paint);

        //draw our pin on canvas now
        canvas.drawBitmap(pinBitmap, matrix, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for the doubled dial size set in
        // init.
        setMeasuredDimension(width, height);
    }

    public void setDirections(float degrees) {
        //get the dial rotation
        rotation = degrees;

        //rotate my qibla
        matrix = new Matrix();
        // The pin is first rotated about its own centre and only then moved to the view centre; in
        // the other order it would turn about the wrong point.
        float rotateQibla = (float)getDegree();
        matrix.postRotate(rotateQibla, pinBitmap.getWidth()/2, pinBitmap.getHeight()/2);
        matrix.postTranslate(centerX - (pinBitmap.getWidth() / 2), centerY - (pinBitmap.getHeight() / 2));

        //redraw it
        invalidate();
    }



}
