/*
 * Map marker that draws its bitmap centred on a geographic point and rotated by a bearing, in
 * degrees, about that point. It keeps its own copies of position, bitmap and offsets, and draw
 * works only from these. latLong and bearing are public so a caller can move and turn the marker
 * between redraws. draw projects the point to pixels at the current zoom and skips the bitmap when
 * it falls outside the canvas. Otherwise it rotates the underlying Android canvas around the
 * point, draws, and restores the canvas.
 */
package app.geosearch;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class RotatableMarker extends Marker {
    private Bitmap bitmap;
    public float bearing = 0;
    private int offsetX;
    private int offsetY;
    public LatLong latLong;
    protected float pivotX = 0;
    protected float pivotY = 0;

    public RotatableMarker(LatLong latLong, Bitmap bitmap, int offsetX, int offsetY) {
        super(latLong, bitmap, offsetX, offsetY);

        this.latLong = latLong;
        this.bitmap = bitmap;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        synchronized (this)
        {
            // Nothing is drawn until both a position and a bitmap are set.
            if (this.latLong != null && this.bitmap != null) {
                long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
                double pixelX = MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize);
                double pixelY = MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize);
                int halfBitmapWidth = this.bitmap.getWidth() / 2;
                int halfBitmapHeight = this.bitmap.getHeight() / 2;
                // left and top centre the bitmap on the point. Example: a 40x40 bitmap whose point
                // projects to (200, 300) relative to the view's top-left, with zero offsets, gets
                // left 180 and top 280.
                int left = (int) (((pixelX - topLeftPoint.x) - halfBitmapWidth) + this.offsetX);
                int top = (int) (((pixelY - topLeftPoint.y) - halfBitmapHeight) + this.offsetY);
                Rectangle bitmapRectangle = new Rectangle(left, top, this.bitmap.getWidth() + left, this.bitmap.getHeight() + top);
                // Visibility is tested on the unrotated rectangle against the canvas bounds.
                if (new Rectangle(0.0d, 0.0d, canvas.getWidth(), canvas.getHeight()).intersects(bitmapRectangle)) {
                    android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);
                    // save and restore around the rotation keep it from affecting whatever is
                    // drawn on the canvas afterwards.
                    androidCanvas.save();
                    this.pivotX = canvas.getWidth() / 2f;
                    this.pivotY = canvas.getHeight() / 2f;
                    // The rotation pivot is the projected point itself, so the bitmap turns in
                    // place around its centre plus the offsets.
                    androidCanvas.rotate(this.bearing, (float) (pixelX - topLeftPoint.x), (float) (pixelY - topLeftPoint.y));
                    canvas.drawBitmap(this.bitmap, left, top);
                    androidCanvas.restore();
                }
            }
        }
    }
}
