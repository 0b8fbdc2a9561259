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
                // Only SUCCEEDED saves the login time, so the time is saved once per request;
                // any finished state detaches this observer.
                if (workInfo != null && workInfo.getState().isFinished()) {
                    // after work finished, remove the observer after updating DateTime on success
                    // This method is in UI Thread
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED)
                        LastLoginUpdater.saveLoginTimeFor(controller);

                    liveData.removeObserver(this);
                }
            }
        });
    }
}
