// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: inflates for real, then asks the app's DataBinderMapperImpl (and the
// mappers it depends on) for the binding of the layout.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {
    private static final String APP_MAPPER = "com.altero.pugpigbolt.DataBinderMapperImpl";
    private static List<DataBinderMapper> sMappers;

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Binds only the last child the layout added, and inflate does the same; the library binds
        // every added view, as an array, when a merge layout adds several.
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(view, layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }

    private static synchronized List<DataBinderMapper> mappers() {
        if (sMappers == null) {
            List<DataBinderMapper> mappers = new ArrayList<>();
            try {
                DataBinderMapper app = (DataBinderMapper) Class.forName(APP_MAPPER).getDeclaredConstructor().newInstance();
                mappers.add(app);
                mappers.addAll(app.collectDependencies());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No data binder mapper " + APP_MAPPER, e);
            }
            sMappers = mappers;
        }
        return sMappers;
    }
}
