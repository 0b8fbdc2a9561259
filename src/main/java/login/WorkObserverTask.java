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
    public final LiveData<WorkInfo> liveData;


    public WorkObserverTask(LastLoginUpdater controller, LiveData<WorkInfo> liveData) {
        this.controller = controller;
        this.liveData = liveData;
    }


    @Override
    public void run() {
        liveData.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(@Nullable WorkInfo workInfo) {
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
