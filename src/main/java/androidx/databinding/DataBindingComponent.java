package androidx.databinding;

/**
 * The binding component that generated bindings take; the app declares no binding adapters of
 * its own instance, so it has no members.
 */
public interface DataBindingComponent {
}
