// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: the base of the app's hand-written bindings, holding the bound root view.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        // Ignores the component and the field count, which the library keeps.
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
