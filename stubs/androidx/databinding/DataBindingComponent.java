// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: the interface the generated bindings are handed.
package androidx.databinding;

public interface DataBindingComponent {
}
