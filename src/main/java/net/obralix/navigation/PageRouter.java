/*
 * Maps page ids, mostly menu resource ids, to the activity, optional fragment and single extra
 * that show them, and builds the intents that open those pages. Routes live in a static HashMap
 * filled by mapMenu. An unmapped id falls back to a default route with no activity, which
 * createIntent replaces with PSActivity plus an error string. Each intent carries the page id
 * under "page_id" so the opened screen can recover its route through getRouteFromIntent. Resource
 * names used in logging are cached after the first lookup.
 */
package net.obralix.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import net.obralix.infra.CommonUtils;
import net.obralix.pws.ui.PSActivity;

public abstract class PageRouter
{
    private static final Logger logger = CommonUtils.getCallerLogger();

    public static class Route
    {
        public final int pageId;
        public final Class activityClass;
        public final Class fragmentClass;
        public final String extraKey;
        public final Object extraValue;

        public Route(int pageId, Class activityClass, Class fragmentClass,
                String extraKey, Object extraValue)
        {
            this.pageId = pageId;
            this.activityClass = activityClass;
            this.fragmentClass = fragmentClass;
            this.extraKey = extraKey;
            this.extraValue = extraValue;
        }
    }

    /**
     * Returned for unknown ids; its null activityClass makes createIntent fall back to PSActivity.
     */
    private static final Route defaultRoute = new Route(0,null, null, null, null);
    /**
     * Static and unsynchronized; mapMenu replaces any earlier route for the same id.
     */
    private static final HashMap<Integer, Route> routes = new HashMap<>(17);

    /** Returns the route for the page id stored in the intent, or null if none is set.
     */
    public static Route getRouteFromIntent(Intent intent)
    {
        int pageId = intent.getIntExtra("page_id", -1);

        // -1 means no page id was stored; any other id yields a route, the default one if
        // unmapped.
        if (pageId == -1)
            return null;
        else
            return getRoute(pageId);
    }

    public static void navigateTo(Context context, int idResId, String key, Object value)
    {
        Intent intent = createIntent(context, idResId);
        // Applied after createIntent, so this extra overrides a route extra with the same key.
        putExtra(intent, key, value);
        context.startActivity(intent);
    }

    public static Intent createIntent(Context context, int idResId)
    {
        Route route = getRoute(idResId);

        String notifyError = null ;
        Class activityClass = route.activityClass;

        if (activityClass == null)
        {
            activityClass = PSActivity.class;
            // Unmapped ids still open PSActivity, and the "error_str" extra carries a message
            // naming the id.
            notifyError = "No activity mapped to menu-id: " + getResourceName(context, idResId);
        }

        Intent intent = new Intent(context, activityClass);
        putExtra(intent, route.extraKey, route.extraValue);
        intent.putExtra("page_id", idResId);

        if (notifyError != null)
            intent.putExtra("error_str", notifyError);

        logger.debug("switchTo activity: {} page_id={}", activityClass.getSimpleName(), getResourceName(context, idResId));
        // setFlags replaces any earlier flags; CLEAR_TOP brings an existing instance of the
        // activity forward and closes those above it.
        return intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Runnable navigationTaskFor(Context context, int idResId)
    {
        return navigationTask(context, idResId, null, null);
    }

    public static void switchTo(Context context, int idResId)
    {
        Intent intent = createIntent(context, idResId);
        // Inside PSActivity with PSActivity as the target, the page is shown in place; unmapped
        // ids take this path too, since they also resolve to PSActivity.
        if (context instanceof PSActivity && intent.getComponent().getClassName().equals(PSActivity.class.getName()))
        {
            PSActivity base = (PSActivity) context;
            base.showPage(idResId);
        } else
            context.startActivity(intent);
    }

    public static Route getRoute(int idResId)
    {
        Route route = routes.get(idResId);
        return route != null ? route : defaultRoute;
    }

    /**
     * Id-to-name cache filled by getResourceName; entries are never removed.
     */
    private static HashMap<Integer, String> resourceNames = new HashMap<>();

    public static void startActivityForResult(Activity context, int idResId, int requestCode)
    {
        context.startActivityForResult(createIntent(context, idResId), requestCode);
    }

    public static void mapMenuToActivity(Context context, int menuId, Class<? extends Activity> activityClass, Class fragmentClass)
    {
        mapMenu(context, menuId, activityClass, fragmentClass, null, null);
    }

    public static void mapMenu(Context context, int menuId, Class<? extends Activity> activityClass, Class fragmentClass, String extra, Object extraValue)
    {
        logger.debug("mapMenuToActivityFragment {} activity={} fragment={} {}",
                PageRouter.getResourceName(context, menuId),
                activityClass,
                fragmentClass,
                extra == null ? "" : "extra " + extra + "=" + extraValue);

        routes.put(menuId, new Route(menuId, activityClass, fragmentClass, extra, extraValue));
    }

    public static String getResourceName(Context context, int idResId)
    {
        if (resourceNames.containsKey(idResId))
            return resourceNames.get(idResId);
        else
        {
            String name = lookupResourceName(context, idResId);
            resourceNames.put(idResId, name);
            return name;
        }
    }

    private static String lookupResourceName(Context context, int idResId)
    {
        // Public static int fields of PSActivity are searched first, so an id equal to such a
        // constant takes the field's name before app resources are asked.
        for (Field field : PSActivity.class.getFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class)
            {
                try
                {
                    if (((Integer) field.get(null)).intValue() == idResId)
                    {
                        return field.getName();
                    }
                } catch (IllegalAccessException ex)
                {
                }
            }
        }
        try
        {
            return context.getResources().getResourceEntryName(idResId);
        } catch (Exception ex)
        {
            // An id that is not a resource gets a name built from its number, so logging does not
            // throw.
            return "non-resource-" + idResId + "]";
        }
    }


    public static Runnable navigationTask(final Context context, final int idResId, final String key, final Object value)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                navigateTo(context, idResId, key, value);
            }
        };
    }

    /**
     * A null key leaves the intent unchanged. Integer and Boolean values are stored as primitives;
     * any other value is cast to String, so it must be a String or null.
     */
    static void putExtra(Intent intent, String key, Object value)
    {
        if (key == null)
            return ;

        if (value instanceof Integer)
            intent.putExtra(key, (int)value);
        else if (value instanceof Boolean)
            intent.putExtra(key, (boolean)value);
        else
            intent.putExtra(key, (String)value);
    }
}
