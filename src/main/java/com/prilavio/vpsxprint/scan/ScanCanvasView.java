/*
 * Draws a four-cornered crop outline over an image and lets the user reshape it by touch. Only the
 * first ScanShape in the list is edited. On touch down, the nearest handle is chosen from its four
 * corners, four edge midpoints and centre point. Each move then shifts one corner, the two corners
 * of an edge, or all four corners. After every move the shape is rebuilt from the shared corner
 * array, which recomputes its midpoints and centre, and then the view redraws.
 */
package com.prilavio.vpsxprint.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.opencv.core.Point;

public class ScanCanvasView extends View {
    private final ArrayList<ScanShape> shapes;
    /**
     * A handle only follows the finger if it was closer than this many pixels at touch down.
     */
    private final double THRESHOLD = 200.0;
    /**
     * Index into corners or midPoints of the chosen handle, or -1 when the centre is chosen.
     */
    private int minIndex = -1;
    private double minDistance;
    /**
     * midPointSelected means minIndex indexes midPoints. middlePointSelected means the centre was
     * chosen. Touch down leaves at most one of them true.
     */
    private boolean midPointSelected = false;
    private boolean middlePointSelected = false;

    public ScanCanvasView(Context context) {
        super(context);
        shapes = new ArrayList<>();
    }

    public ScanCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shapes = new ArrayList<>();
    }

    public ScanCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shapes = new ArrayList<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int motionAction = motionEvent.getAction();
        int X = (int)motionEvent.getX();
        int Y = (int)motionEvent.getY();

        ScanShape scanShape;
        Point[] corners;
        Point[] midPoints;
        Point middlePoint;

        // With no shape the event is not consumed, so the rest of the gesture isn't delivered
        // here.
        if (shapes.size() == 0) {return false;}
        scanShape = shapes.get(0);
        corners = scanShape.getPoints();
        midPoints = scanShape.getMidPoints();
        middlePoint = scanShape.getMiddlePoint();

        switch (motionAction) {
            case MotionEvent.ACTION_DOWN:
                // Corner 0 is the first candidate, and later handles replace it only when strictly
                // closer. On a tie, corners win over midpoints and midpoints win over the centre.
                minDistance = Math.sqrt(Math.pow(X - corners[0].x, 2) + Math.pow(Y - corners[0].y, 2));
                minIndex = 0;
                midPointSelected = false;
                middlePointSelected = false;
                for(int i = 1; i < corners.length; i++) {
                    double distance = Math.sqrt(Math.pow(X - corners[i].x, 2) + Math.pow(Y - corners[i].y, 2));
                    if ((distance < minDistance)) {
                        minIndex = i;
                        minDistance = distance;
                        midPointSelected = false;
                        middlePointSelected = false;
                    }
                }
                // Midpoint i lies on the edge from corner i to corner i+1, and midpoint 3 lies on
                // the edge from corner 3 back to corner 0.
                for(int i = 0; i < midPoints.length; i++) {
                    double distance = Math.sqrt(Math.pow(X - midPoints[i].x, 2) + Math.pow(Y - midPoints[i].y, 2));
                    if ((distance < minDistance)) {
                        minIndex = i;
                        minDistance = distance;
                        midPointSelected = true;
                        middlePointSelected = false;
                    }
                }

                double distance = Math.sqrt(Math.pow(X - middlePoint.x, 2) + Math.pow(Y - middlePoint.y, 2));
                if ((distance < minDistance)) {
                    minIndex = -1;
                    minDistance = distance;
                    midPointSelected = false;
                    middlePointSelected = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (minIndex != -1 && minDistance < THRESHOLD && !midPointSelected && !middlePointSelected) {
                    corners[minIndex].set(new double[]{X, Y});
                } else if (minIndex != -1 && minDistance < THRESHOLD && midPointSelected && !middlePointSelected) {
                    double previousX = midPoints[minIndex].x;
                    double previousY = midPoints[minIndex].y;
                    double deltaX = X - previousX;
                    double deltaY = Y - previousY;
                    // Both corners of the edge shift by the finger's offset from the midpoint. For
                    // example, dragging midpoint 1 from (100,200) to (110,195) moves corners 1 and
                    // 2 by (10,-5).
                    midPoints[minIndex].set(new double[]{X, Y});
                    if (minIndex == 0) {
                        corners[0].set(new double[]{corners[0].x + deltaX, corners[0].y + deltaY});
                        corners[1].set(new double[]{corners[1].x + deltaX, corners[1].y + deltaY});
                    } else if (minIndex == 1) {
                        corners[1].set(new double[]{corners[1].x + deltaX, corners[1].y + deltaY});
                        corners[2].set(new double[]{corners[2].x + deltaX, corners[2].y + deltaY});
                    } else if (minIndex == 2) {
                        corners[2].set(new double[]{corners[2].x + deltaX, corners[2].y + deltaY});
                        corners[3].set(new double[]{corners[3].x + deltaX, corners[3].y + deltaY});
                    } else if (minIndex == 3) {
                        corners[0].set(new double[]{corners[0].x + deltaX, corners[0].y + deltaY});
                        corners[3].set(new double[]{corners[3].x + deltaX, corners[3].y + deltaY});
                    }
                } else if (minIndex == -1 && minDistance < THRESHOLD && !midPointSelected && middlePointSelected) {
                    // Shifts all four corners by the finger's offset from the current centre, so
                    // the outline moves without changing its shape.
                    double previousX = middlePoint.x;
                    double previousY = middlePoint.y;
                    double deltaX = X - previousX;
                    double deltaY = Y - previousY;
                    middlePoint.set(new double[]{X, Y});
                    corners[0].set(new double[]{corners[0].x + deltaX, corners[0].y + deltaY});
                    corners[1].set(new double[]{corners[1].x + deltaX, corners[1].y + deltaY});
                    corners[2].set(new double[]{corners[2].x + deltaX, corners[2].y + deltaY});
                    corners[3].set(new double[]{corners[3].x + deltaX, corners[3].y + deltaY});
                }
                // The outline is rebuilt on every move, even when no handle was in range. Corners
                // 0 to 3 are joined in that order to form the edges.
                Path path = new Path();
                path.moveTo((float)corners[0].x, (float)corners[0].y);
                path.lineTo((float)corners[1].x, (float)corners[1].y);
                path.lineTo((float)corners[2].x, (float)corners[2].y);
                path.lineTo((float)corners[3].x, (float)corners[3].y);
                path.close();
                // The view's full size is the PathShape's standard size. When onDraw resizes the
                // shape, the path is scaled from that size.
                PathShape polygon = new PathShape(path, getWidth(), getHeight());
                // The same corner array goes into the new shape, which is appended to the list and
                // recomputes its midpoints and centre from it.
                removeShape(0);
                Paint paint = new Paint();
                Paint border = new Paint();
                border.setStrokeWidth(12);
                paint.setColor(Color.argb(30, 0, 225, 0));
                border.setColor(Color.argb(80, 0, 0, 255));
                addShape(polygon, corners, paint, border);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Redraws after each event that gets past the empty check. Returning true keeps the rest
        // of the gesture coming to this view.
        invalidate();
        return true;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //  Available drawing width and height inside the padding.
        final int PAD_LEFT = getPaddingLeft();
        final int PAD_TOP = getPaddingTop();
        final int PAD_RIGHT = getPaddingRight();
        final int PAD_BOTTOM = getPaddingBottom();
        // Each shape is resized to the area inside the padding, so its path is scaled from the
        // view size to this size. With no padding the scale is 1.
        final int width = getWidth() - PAD_LEFT - PAD_RIGHT;
        final int height = getHeight() - PAD_TOP - PAD_BOTTOM;

        // Resize and draw each shape
        for (ScanShape shape : shapes) {
            shape.getShape().resize(width, height);
            shape.draw(canvas);
        }
    }
    /**
     * The points array needs at least four corners in drawing order. It is kept by reference, so
     * later changes to those points move the shape.
     */
    public void addShape(Shape shape, Point[] points, Paint paint, Paint border) {
        ScanShape scanShape = new ScanShape(shape, paint, border, points);
        shapes.add(scanShape);
    }
    public void removeShape(int i) {
        if(shapes.size() > i) shapes.remove(i);
    }
    /**
     * Returns the live list, so callers see and can change the shapes that are drawn.
     */
    public ArrayList<ScanShape> getShapes() {
        return shapes;
    }

    /**
     * Holds a drawable Shape, its fill and stroke paints, and the handle points used for touch
     * editing. The midpoints and centre are computed once, here, from the corners.
     */
    public static class ScanShape {
        private final Shape shape;
        private final Paint paint;
        private final Paint border;
        private final Point[] points;
        private final Point[] midPoints;
        private final Point middlePoint;

        ScanShape(Shape shape, Paint paint, Paint border, Point[] points) {
            this.shape = shape;
            this.paint = paint;
            this.border = border;
            // Switches the border paint to stroke style so it outlines the shape instead of
            // filling it. This changes the caller's Paint object.
            this.border.setStyle(Paint.Style.STROKE);
            this.points = points;
            Point p01 = new Point((points[1].x + points[0].x)/2, (points[1].y + points[0].y)/2);
            Point p12 = new Point((points[2].x + points[1].x)/2, (points[2].y + points[1].y)/2);
            Point p23 = new Point((points[3].x + points[2].x)/2, (points[3].y + points[2].y)/2);
            Point p03 = new Point((points[3].x + points[0].x)/2, (points[3].y + points[0].y)/2);
            midPoints = new Point[]{p01, p12, p23, p03};
            // The centre is the average of the midpoints of edges 1-2 and 3-0. For example,
            // corners (0,0), (100,0), (100,50) and (0,50) give midpoints (100,25) and (0,25), so
            // the centre is (50,25).
            middlePoint = new Point((midPoints[1].x + midPoints[3].x)/2, (midPoints[1].y + midPoints[3].y)/2);
        }

        void draw(Canvas canvas) {
            // The fill is drawn first, so the border stroke lies on top of it.
            shape.draw(canvas, paint);
            if(border != null) {
                shape.draw(canvas, border);
            }
        }

        public Shape getShape() {
            return shape;
        }
        Point[] getPoints() {
            return points;
        }
        Point[] getMidPoints() {
            return midPoints;
        }
        Point getMiddlePoint() {
            return middlePoint;
        }
    }
}
