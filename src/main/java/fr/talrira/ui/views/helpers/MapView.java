/*
 * Builds the bitmaps used as map markers. Helper is a singleton on the MAPVIEW event bus:
 * onDynamicMarkerRequested loads a bundled icon or a web image and posts a
 * DynamicMarkerLoadedEvent, then onEventMainThread composites that image into a tinted pin and
 * posts a DynamicMarkerReadyEvent for whoever applies it to the marker. Pin decodes its base
 * drawables once per constant and draws stage pins or standard pins through one TextPaint per
 * constant, whose filter and size are changed and put back around each draw. Pin's lookup methods
 * map item types to drawables and anchors.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.google.android.gms.maps.model.Marker;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;

import java.util.HashMap;
import java.util.Map;

public class MapView
{
   /**
    * Registration happens in the constructor, so the bus only starts delivering this class's
    * events once INSTANCE is first touched.
    */
   public enum Helper
   {
      INSTANCE;
      
      Helper()
      {
         Events.MAPVIEW.register(this);
      }
      
      /**
       * A non-empty snippet means selected. An empty URL posts the bundled account icon at once;
       * otherwise the web image is requested as a square of pin_default_size, and a failed request
       * posts DummyEvent, so no pin is built and the marker keeps its current icon.
       */
      public void onDynamicMarkerRequested(final Marker marker, String content_url)
      {
         // The title is captured now so that the handler can detect that the marker was given
         // another title before the image arrived.
         final String key = marker.getTitle();
         final boolean selected = marker.getSnippet().length() > 0;
         if (content_url.isEmpty())
         {
            Bitmap bitmapDescriptor = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_account);
            Events.MAPVIEW.post(new DynamicMarkerLoadedEvent(marker, key, selected, bitmapDescriptor));
         }
         else
         {
            int padding = App.get().getResources().getDimensionPixelSize(R.dimen.pin_default_size);
            Version.CURRENT.requestWebBitmap(content_url, padding, padding, true, Events.MAPVIEW, new Requests.EventCreator<Bitmap>()
            {
               @Override
               public DynamicMarkerLoadedEvent success(int cookie, Bitmap bitmap)
               {
                  return new DynamicMarkerLoadedEvent(marker, key, selected, bitmap);
               }
      
               @Override
               public Events.Event failure(int cookie)
               {
                  return DummyEvent.INSTANCE;
               }
            });
         }
      }
      
      /**
       * Drops the event when the marker's title no longer matches the captured key. A snippet of
       * the form "#<int>:<token>" supplies an explicit tint colour followed by the selection
       * token.
       */
      public void onEventMainThread(DynamicMarkerLoadedEvent event)
      {
         Marker marker = event.marker;
         try
         {
            if (!marker.getTitle().equals(event.key)) return;
   
            String userToken = marker.getSnippet();
            int color = 0;
            if (userToken.indexOf("#") == 0)
            {
               // A '#' with no ':' gives -1 here, so substring throws and the outer catch skips
               // the redraw.
               int endIndex = userToken.indexOf(":");
               try
               {
                  color = Integer.parseInt(userToken.substring(1, endIndex));
               }
               catch (NumberFormatException e)
               {
                  // An unparsable number leaves color at 0, so the pin falls back to the selected
                  // or untinted look.
                  e.printStackTrace();
               }
               userToken = userToken.substring(endIndex + 1);
            }
            // Without an explicit colour, drawing goes on only when an empty token matches an
            // unselected request or a non-empty token matches a selected one. For example, a
            // request made with snippet "abc" whose snippet is now empty returns here.
            if (userToken.isEmpty() == event.selected && color == 0) return;
   
            int resource = R.drawable.ic_pin_default;
   
            Bitmap pin = BitmapFactory.decodeResource(App.get().getResources(), resource);
            int width = pin.getWidth();
            Bitmap result = Bitmap.createBitmap(width, pin.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
   
            // pin
            Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outlinePaint.setColor(0xff404041);
            if (color != 0)
            {
               // Each channel is doubled and offset by the colour's channel minus 130. For red
               // 200, a pin pixel with red 100 becomes 2*100+70=270 and is clamped to 255.
               float[] matrix = {2.f, 0.f, 0.f, 0.f, Color.red(color) - 130, 0.f, 2.f, 0.f, 0.f, Color.green(color) - 130, 0.f, 0.f, 2.f, 0.f, Color.blue(color) - 130, 0.f, 0.f, 0.f, 1.f, 0.f};
               pinPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
               outlinePaint.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            else if (event.selected)
            {
               color = App.Colors.MAIN.getColor(App.get().getSource());
               // Same scheme with the MAIN colour of the current source and an offset of minus 80,
               // so selected pins come out brighter than with the explicit-colour offset.
               float[] matrix = {2.f, 0.f,  0.f, 0.f, Color.red (color) - 80,
                                 0.f, 2.f,  0.f, 0.f, Color.green  (color) - 80,
                                 0.f, 0.f,  2.f, 0.f, Color.blue (color) - 80,
                                 0.f, 0.f, 0.f, 1.f, 0.f};
               pinPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
               outlinePaint.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            outlinePaint.setStyle(Paint.Style.STROKE);
            canvas.drawBitmap(pin, 0, 0, pinPaint);
   
            // image
            Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader imageShader = new BitmapShader(event.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The photo's target box is given as fractions of the pin width. For width 100 it
            // spans 17.5,5 to 83.5,72, a box of about 66 by 67.
            RectF transform = new RectF(width * 0.175f, width * 0.050f, width * 0.835f, width * 0.720f);
            // Only the top-left square of side min(width, height) is used. CENTER scales it
            // uniformly into the box, e.g. a 200x150 image gives size 150 and a scale of 66/150.
            float size = Math.min(event.bitmap.getWidth(), event.bitmap.getHeight());
            RectF source = new RectF(0, 0, size, size);
            Matrix matrix = new Matrix();
            matrix.setRectToRect(source, transform, Matrix.ScaleToFit.CENTER);
   
            // The circles are drawn in source-bitmap coordinates after concat, so the shader
            // samples the image at its own scale and the matrix maps the clipped disc into the
            // box. The save and restore keep the matrix from leaking into later drawing.
            int saveCount = canvas.save();
            canvas.concat(matrix);
            imagePaint.setShader(null);
            imagePaint.setShader(imageShader);
            canvas.drawCircle(size / 2, size / 2, size / 2, imagePaint);
   
            // The stroke width is 10% of the source square, so after scaling it stays 10% of the
            // drawn diameter, half inside and half outside the disc.
            outlinePaint.setStrokeWidth(size * 0.100f);
            canvas.drawCircle(size / 2, size / 2, size / 2, outlinePaint);
   
            canvas.restoreToCount(saveCount);
   
            // cleanup
            pin.recycle();
            // The loaded bitmap is recycled, so it must not be reused by any other listener of
            // this event.
            event.bitmap.recycle();
   
            // post result
            Events.MAPVIEW.post(new DynamicMarkerReadyEvent(result, event.selected, marker));
         }
         catch (Exception e)
         {
            // the marker is not drawn
         }
      }
      
      /**
       * Carries the title and selection state captured at request time, so the handler can discard
       * stale results.
       */
      private static class DynamicMarkerLoadedEvent implements Events.Event
      {
         public final Marker marker;
         public final Bitmap bitmap;
         public final String key;
         public final boolean selected;
   
         public DynamicMarkerLoadedEvent(Marker marker, String key, boolean selected, Bitmap bitmap)
         {
            this.marker = marker;
            this.bitmap = bitmap;
            this.key = key;
            this.selected = selected;
         }
      }
      
      /**
       * Result handed back on the bus, holding the finished pin bitmap and the marker it belongs
       * to.
       */
      public static class DynamicMarkerReadyEvent implements Events.Event
      {
         public final Bitmap bitmapDescriptor;
         public final boolean selected;
         public final Marker marker;
   
         public DynamicMarkerReadyEvent(Bitmap bitmapDescriptor, boolean selected, Marker marker)
         {
            this.bitmapDescriptor = bitmapDescriptor;
            this.selected = selected;
            this.marker = marker;
         }
      }
      
      /**
       * Failure marker for the web request; it carries no data.
       */
      private enum DummyEvent implements Events.Event { INSTANCE }
   
      /**
       * Flattens a translucent colour over white. For 0x80FF0000, alpha is 128/255≈0.502, so
       * r=255*0.502+255*0.498=255, g=b=round(255*0.498)=127.
       */
      public int convertArgbWhiteToRgb(int argb)
      {
         double alpha = Color.alpha(argb) / 255.0;
         int r = (int) Math.round(Color.red(argb) * alpha + (255.0 * (1.0 - alpha)));
         int g = (int) Math.round(Color.green(argb) * alpha + (255.0 * (1.0 - alpha)));
         int b = (int) Math.round(Color.blue(argb) * alpha + (255.0 * (1.0 - alpha)));
         return Color.rgb(r, g, b);
      }
      
   }
   
   /**
    * Each constant decodes its own copies of the five base drawables and sets up its paint in the
    * constructor, so App must already be able to provide resources when Pin is first used.
    */
   public enum Pin
   {
      DEFAULT, MARKER, START, FINISH, STAGE_START, STAGE_FINISH, STAGE;
      
      private final Bitmap pin, empty, start, finish, ticker;
      public final int height;
      /**
       * Shared by every draw of this constant. The methods reset the colour filter and text size
       * after use, but the text colour stays at whatever the last call set.
       */
      private final Paint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      private final ColorFilter blackFilter = new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
      /**
       * Navigation-foreground filters are cached per source string and created on first use.
       */
      private final Map<String, ColorFilter> selectionFilters = new HashMap<>(8);
      
      Pin()
      {
         Resources resources = App.get().getResources();
         pin = BitmapFactory.decodeResource(resources, R.drawable.ic_pin);
         empty = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_empty);
         ticker = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_quiz);
         start = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_start);
         finish = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_finish);
         height = pin.getHeight();
         paint.setColor(0xffffffff);
         paint.setTypeface(AssetsTypeface.RobotoMedium.INSTANCE.getTypeface());
         paint.setTextAlign(Paint.Align.CENTER);
         paint.setTextSize(resources.getDimension(R.dimen.pin_number_text_size));
      }
   
      private ColorFilter selectionFilter(String source)
      {
         ColorFilter result = selectionFilters.get(source);
         if (result == null)
         {
            result = new PorterDuffColorFilter(App.Colors.NAVIGATION_FOREGROUND.getColor(source), PorterDuff.Mode.SRC_ATOP);
            selectionFilters.put(source, result);
         }
         return result;
      }
   
      public Bitmap createBitmap(String source, int color, String text, boolean selected)
      {
         return createBitmap(source, color, text, selected, false);
      }
      
      /**
       * Only the three stage constants are supported; any other constant throws. The label is
       * drawn in dark grey at three quarters of the stored size, e.g. 24 becomes 18, and the size
       * is then restored.
       */
      public Bitmap createSmallBitmap(String text, boolean hasSpecialEvents)
      {
         if (STAGE == this || STAGE_FINISH == this || STAGE_START == this)
         {
            int resourceId = R.drawable.ic_stage_alt_small;
   
            switch (this)
            {
               case STAGE_START:
                  resourceId = R.drawable.ic_start_stage_small;
                  break;
               
               case STAGE_FINISH:
                  resourceId = R.drawable.ic_finish_stage_small;
                  break;
            }
   
            Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), resourceId);
   
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
   
            paint.setColorFilter(null);
            canvas.drawBitmap(bitmap, 0, 0, paint);
   
            if (text != null)
            {
               float textSize = paint.getTextSize();
               paint.setColor(0xff333333);
               paint.setTextSize(textSize * 3 / 4);
               canvas.drawText(text, width / 2, height * 2 / 3, paint);
               paint.setTextSize(textSize);
            }
            // If special event(s)
            if (hasSpecialEvents)
            {
               Bitmap special = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_stage_special_small);
               canvas.drawBitmap(special, 0, 0, paint);
            }
   
            return result;
         }
         
         throw new UnsupportedOperationException();
      }
   
      /**
       * Stage pins with a non-zero colour switch to the black drawable and add that colour through
       * LightingColorFilter. The multiplier keeps each channel, so a black pixel becomes exactly
       * the colour, e.g. 0x3366CC.
       */
      public Bitmap createBitmap(String source, int color, String text, boolean selected, boolean hasSpecialEvents)
      {
         if (STAGE == this || STAGE_START == this || STAGE_FINISH == this)
         {
            int resourceId = R.drawable.ic_stage_alt;
            
            switch (this)
            {
               case STAGE_START:
                  resourceId = color == 0 ? R.drawable.ic_start_stage : R.drawable.ic_stage_black;
                  break;
   
               case STAGE_FINISH:
                  resourceId = color == 0 ? R.drawable.ic_finish_stage : R.drawable.ic_stage_black;
                  break;
   
               default:
                  resourceId = color == 0 ? R.drawable.ic_stage_alt : R.drawable.ic_stage_black;
                  break;
            }
   
            Bitmap pin = BitmapFactory.decodeResource(App.get().getResources(), resourceId);
            
            int width = pin.getWidth();
            int height = pin.getHeight();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
      
            paint.setColorFilter(color == 0 ? null : new LightingColorFilter(0xFFFFFFFF, color));
            canvas.drawBitmap(pin, 0, 0, paint);
            paint.setColorFilter(null);
      
            if (text != null)
            {
               // Selected stage labels use the source's navigation foreground colour; otherwise
               // the label is dark grey.
               paint.setColor(selected ? App.Colors.NAVIGATION_FOREGROUND.getColor(source) :0xff333333);
               canvas.drawText(text, width / 2, height * 2 / 3, paint);
            }
            
            if (hasSpecialEvents)
            {
               Bitmap special = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_stage_special);
               canvas.drawBitmap(special, 0, 0, paint);
            }
      
            return result;
         }
         else
         {
            // Standard pins share the single decoded pin shape, recoloured with SRC_ATOP: the
            // cached navigation colour when selected, black otherwise.
            int width = pin.getWidth();
            int height = pin.getHeight();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
      
            paint.setColorFilter(selected ? selectionFilter(source) : blackFilter);
            canvas.drawBitmap(pin, 0, 0, paint);
            paint.setColorFilter(null);
      
            if (DEFAULT == this)
            {
               // DEFAULT lays the empty overlay over the tinted shape, centres black text at half
               // height, and adds the quiz overlay when there are special events.
               canvas.drawBitmap(empty, 0, 0, paint);
               if (text != null)
               {
                  paint.setColor(0xff000000);
                  canvas.drawText(text, width / 2, height / 2, paint);
               }
               if (hasSpecialEvents)
               {
                  canvas.drawBitmap(ticker, 0, 0, paint);
               }
            }
            else if (MARKER == this)
            {
               paint.setColor(0xffffffff);
               // MARKER puts a white dot of radius width/10 at three eighths of the height.
               canvas.drawCircle(width / 2, height * 3 / 8, width / 10, paint);
            }
            else if (START == this)
            {
               canvas.drawBitmap(start, 0, 0, paint);
            }
            else if (FINISH == this)
            {
               canvas.drawBitmap(finish, 0, 0, paint);
            }
            
            return result;
         }
      }
      
      /**
       * Only alerts have a dedicated selected drawable; 0 means there is none.
       */
      public int getResourceSelected(Item.Overview item)
      {
         if (item instanceof Alert.Overview)
         {
            return R.drawable.ic_pin_alert_selected;
         }
   
         return 0;
      }
      
      /**
       * Order matters: Route is tested before Sheet.Overview, and inside that branch points of
       * interest override the category. Planning activities recurse on their delegate, and the
       * later point-of-interest check covers those that are not Sheet.Overview.
       */
      public int getResource(Item.Overview item)
      {
         if (item instanceof Route)
         {
            return R.drawable.ic_pin_route;
         }

         else if (item instanceof Sheet.Overview)
         {
            if (item instanceof Route.PointOfInterestItem) return R.drawable.ic_pin_poi;

            switch (((Sheet.Overview) item).getCategory())
            {
               case MONUMENT: return R.drawable.ic_pin_monument;
               case CLIPP_CITY: return R.drawable.ic_pin_clippcity;
               case ACTIVITY: return R.drawable.ic_pin_activity;
               case DINING: return R.drawable.ic_pin_food;
               case EVENT: return R.drawable.ic_pin_agenda;
               case ACCOMMODATION: return R.drawable.ic_pin_accommodation;
               case SERVICES: return R.drawable.ic_pin_services;
               case ROUTE: return R.drawable.ic_pin_route;
               default: return R.drawable.ic_pin_default;
            }
         }
         else if (item instanceof Plannings.PlanningActivity.Overview)
         {
            return getResource(((Plannings.PlanningActivity.Overview) item).getDelegate());
         }

         else if (item instanceof Route.PointOfInterestItem) return R.drawable.ic_pin_poi;
         else if (item instanceof Alert.Overview) return R.drawable.ic_pin_alert;
         else             return R.drawable.ic_pin_default;
      }
   
      /**
       * Alert icons are anchored at their vertical centre; all others at their bottom edge, the
       * pin tip, in the marker's 0 to 1 anchor range.
       */
      public float getAnchorY(Item.Overview item)
      {
         if (item instanceof Alert.Overview) return 0.5f;
         else return 1f;
      }
   }
}
