/*
 * Carries a dismiss signal: dismiss() sets Boolean.TRUE on the event LiveData, which an observer
 * reads through getDismissEvent. Each call sets it again.
 */
package app.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.model.SingleEventLiveData;

public class DismissViewModel extends AndroidViewModel
{
    private SingleEventLiveData dismissEvent;
    
    public DismissViewModel(final Application application) {
        super(application);
        this.dismissEvent = new SingleEventLiveData();
    }
    
    public void dismiss() {
        this.dismissEvent.setValue(Boolean.TRUE);
    }
    
    public LiveData getDismissEvent() {
        return this.dismissEvent;
    }
}
