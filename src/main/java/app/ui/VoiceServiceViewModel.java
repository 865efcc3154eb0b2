/*
 * Base view model that binds VoiceCommandService for its whole lifetime and calls the subclass
 * hook onServiceReady once the binder arrives, with service already set. Subclasses add RxJava
 * subscriptions to disposables. onCleared unbinds if the bind call succeeded and disposes every
 * subscription.
 */
package app.ui;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.AndroidViewModel;

import com.syterex.assistantTrigger.service.VoiceCommandService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VoiceServiceViewModel extends AndroidViewModel
{
    private static final Logger logger;
    private boolean bound;
    protected CompositeDisposable disposables;
    private final ServiceConnection connection;
    /**
     * Null until onServiceConnected runs, so subclasses should use it only from onServiceReady on.
     */
    protected VoiceCommandService service;
    
    static {
        logger = LoggerFactory.getLogger(VoiceServiceViewModel.class);
    }
    
    public VoiceServiceViewModel(final Application application) {
        super(application);
        this.bound = false;
        this.disposables = new CompositeDisposable();
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                VoiceServiceViewModel.logger.debug("service bound");
                VoiceServiceViewModel.this.bound = true;
                // The binder must be a VoiceCommandService.LocalBinder, or the cast throws
                // ClassCastException.
                VoiceServiceViewModel.this.service = ((VoiceCommandService.LocalBinder)binder).getService();
                // The framework calls this on the main thread, after service is assigned. It can
                // run again if the service reconnects.
                VoiceServiceViewModel.this.onServiceReady();
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // The binding stays until onCleared unbinds it. service keeps its last reference.
            }
        };
        final Intent intent = new Intent(this.getApplication(), VoiceCommandService.class);
        intent.setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
        // Binding starts the service if it is not running.
        this.bound = this.getApplication().bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unbinds whenever the bind call succeeded.
     */
    private void unbindVoiceService() {
        if (this.bound) {
            this.getApplication().unbindService(this.connection);
        }
    }
    
    @Override
    protected void onCleared() {
        // The base class is cleared first; unbinding and disposing then end the service link and
        // every subscription the subclass added.
        super.onCleared();
        this.unbindVoiceService();
        this.disposables.dispose();
    }
    
    protected abstract void onServiceReady();
}
