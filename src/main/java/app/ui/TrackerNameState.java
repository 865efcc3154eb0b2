/*
 * Observable state for a tracker name field: enabled starts true, name starts null, and each
 * setter notifies its own property id only when the stored value changes.
 */
package app.ui;

import androidx.databinding.BaseObservable;

public class TrackerNameState extends BaseObservable
{
    private boolean enabled;
    private String name;
    
    public TrackerNameState() {
        this.enabled = true;
    }
    
    public boolean getEnabled() {
        return this.enabled;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            this.notifyPropertyChanged(26);
        }
    }
    
    public void setName(final String name) {
        if (this.name != name) {
            this.name = name;
            this.notifyPropertyChanged(20);
        }
    }
}
