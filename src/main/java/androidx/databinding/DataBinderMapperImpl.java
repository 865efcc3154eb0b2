/*
 * Registers the app's own binding mapper at construction, so lookups also cover the app's layouts.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads: the app's layouts and those of the adapters library.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.syterex.assistantTrigger.DataBinderMapperImpl());
    }
}
