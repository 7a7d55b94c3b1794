package fr.talrira.ui.views.helpers;

import android.content.Context;
import android.util.Log;
import android.view.View;

import fr.talrira.core.types.Item;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.views.ViewWithInit;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Selector
{
   /**
    * Find in an item the interface Item.Detailed, and create the appropriate view for it
    * @param context the drawing context
    * @param item the item to create the view for; its class must implement {@link fr.talrira.core.types.Item.Detailed Item.Detailed}
    * @param fragment the Java object that handles the item's content
    * @param viewsPackage the Java package that contains the view Java classes
    * @param clazz the item class (or descendant) to use for the view class detection
    * @return the newly constructed view for the item
    */
   public static View getView(Context context, Item item, ItemFragment fragment, String viewsPackage, Class<?> clazz)
   {
      // Searches depth-first, only through the interfaces clazz declares and their
      // super-interfaces; superclasses of clazz are not searched.
      for (Class<?> iface : clazz.getInterfaces())
      {
         if (Item.Detailed.class.isAssignableFrom(iface))
         {
            String className = iface.getSimpleName();
            // A nested interface named "Detailed" takes its enclosing class name, so X.Detailed
            // looks for "XView".
            if (className.equals("Detailed"))
            {
               Class<?> outer = iface.getEnclosingClass();
               className = outer != null ? outer.getSimpleName() : null;
            }
            if (className != null)
            {
               try
               {
                  Class<?> viewClass = Class.forName(viewsPackage + "." + className + "View");
                  // The view must have a public constructor taking exactly (Context, the matched
                  // interface, ItemFragment).
                  Constructor<?> ctor = viewClass.getConstructor(Context.class, iface, ItemFragment.class);
                  View result = (View) ctor.newInstance(context, item, fragment);
                  if (result instanceof ViewWithInit) ((ViewWithInit)result).init(fragment);
                  return result;
               }
               catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException _ignore) {}
               catch (InvocationTargetException e) { Log.e("Talrira", e.getMessage(), e); }
            }
         }
         View result = getView(context, item, fragment, viewsPackage, iface);
         if (result != null) return result;
      }
      // Null means no interface in the hierarchy led to a constructible view.
      return null;
   }
}
