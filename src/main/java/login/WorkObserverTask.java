package login;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

/**
 * Posted to the main thread, since LiveData.observeForever must be called there.
 */
public class WorkObserverTask implements Runnable {

    public final LastLoginUpdater controller;
    public final LiveData liveData;


    public WorkObserverTask(LastLoginUpdater controller, LiveData liveData) {
        this.controller = controller;
        this.liveData = liveData;
    }


    @Override
    public void run() {
        liveData.observeForever(new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                WorkInfo workInfo = (WorkInfo) object;
                // Only SUCCEEDED saves the login time and detaches this observer, so the time is
                // saved once per request; other states are ignored.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    // after work succeeded, remove the observer after updating DateTime
                    // This method is in UI Thread
                    LastLoginUpdater.saveLoginTimeFor(controller);

                    liveData.removeObserver(this);
                }
            }
        });
    }
}
