/*
 * Coordinates the moving bitmaps across four registered containers from a ViewModel.
 * startAnimations enables work. startYoomAnimation raises a counter, and a Handler runnable then
 * launches one group 1200 ms apart until the counter reaches zero. Each launch creates or reuses
 * one view per live container under a shared random id and starts the first. As each bitmap
 * reaches its view's right edge, shouldStartNext rewinds that group's view in the next container
 * of the cycle. Finished views go to per-container recycle lists for later launches, and
 * stopAnimations and onCleared cancel pending work and empty the containers.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class YoomAnimator extends AndroidViewModel  implements YoomAnimationView.OnYoomChangeListener {
    private static final String TAG = "YoomAnimator";

    private static final int INTERVAL_BETWEEN_TWO_DOTS_IN_MS = 1200;

    /**
     * Registered containers, keyed by the ContainerId number.
     */
    private final SparseArray<YoomAnimatorItem> yoomContainers = new SparseArray<>();
    /**
     * Views of each launched group, keyed by the group's random id; each list shrinks as its views
     * finish.
     */
    private final SparseArray<List<YoomAnimationView>> currentYoomAnimation = new SparseArray<>();
    /**
     * Finished views per container id; createYoomAnimation takes them in the order they were
     * added.
     */
    private final SparseArray<List<YoomAnimationView>> currentYoomAnimationToRecyle = new SparseArray<>();
    /**
     * Created without a Looper argument, so it uses the constructing thread's Looper, and the
     * dispatcher runs on that thread.
     */
    private final Handler yoomAnimationDispatcher = new Handler();
    private final AtomicBoolean allowToPerformAnimations = new AtomicBoolean(false);
    private final AtomicBoolean isDispatcherRunning = new AtomicBoolean(false);
    /**
     * Launches still owed; the dispatcher decrements it once per group.
     */
    private final AtomicInteger atomicYoomCounter = new AtomicInteger(0);

    public YoomAnimator(Application application) {
        super(application);
    }

    /**
     * Declaration order is the order launchYoomAnimation visits containers, so ENV_IMPACT's view,
     * when its container is live, is the one started first.
     */
    public enum ContainerId{
        ENV_IMPACT(1003),
        CONSUMPTION(1000),
        POWER(1001),
        PRICE(1002);

        private final int containerId;
        ContainerId(int id){
            containerId = id;
        }

        public int getContainerId(){
            return containerId;
        }
    }
    
    /**
     * Re-registering an id first clears the views of the earlier container under that id.
     */
    public void addContainer(YoomAnimatorItem containerItem, ContainerId containerId) {
        unRegisterContainer(containerId);
        this.yoomContainers.put(containerId.getContainerId(), containerItem);
    }

    /**
     * removeAllViews is posted to the ViewGroup, so its views leave on a later pass of its message
     * queue, not during this call.
     */
    public void unRegisterContainer(ContainerId containerId) {
        clearViewsFromContainer(containerId.getContainerId());
        this.yoomContainers.remove(containerId.getContainerId());
    }

    /**
     * Queues yoom animations, dispatched one at a time every INTERVAL_BETWEEN_TWO_DOTS_IN_MS
     * @param nbOfYoom How many animations should be launched
     */
    public void startYoomAnimation(int nbOfYoom) {
        // Requests made while animations are disabled are dropped, not queued.
        if(allowToPerformAnimations.get()) {
            atomicYoomCounter.addAndGet(nbOfYoom);
            // Only a request made while idle schedules the runnable; calls of 2 and then 3 give
            // five launches 1200 ms apart.
            if (!isDispatcherRunning.get()) {
                isDispatcherRunning.set(true);
                yoomAnimationDispatcher.postDelayed(yoomAnimationDispatcherRunnable, INTERVAL_BETWEEN_TWO_DOTS_IN_MS);
            }
        }
    }

    public void startAnimations() {
        allowToPerformAnimations.set(true);
    }

    public void stopAnimations() {
        allowToPerformAnimations.set(false);
        isDispatcherRunning.set(false);
        atomicYoomCounter.set(0);
        // Drops the pending dispatcher run, so a later startYoomAnimation reschedules from
        // scratch.
        yoomAnimationDispatcher.removeCallbacksAndMessages(null);
        if (currentYoomAnimation.size() > 0) {
            for (int i = 0; i < currentYoomAnimation.size(); i++) {
                int yoomId = currentYoomAnimation.keyAt(i);
                List<YoomAnimationView> yoomAnimationViews = currentYoomAnimation.get(yoomId);
                if(yoomAnimationViews != null && !yoomAnimationViews.isEmpty()) {
                    for (YoomAnimationView yoom : yoomAnimationViews) {
                        yoom.stopYoomAnimation();
                    }
                }
            }
            // Stopped views are not moved to the recycle lists; the container clear below takes
            // them off screen.
            currentYoomAnimation.clear();
        }
        clearViewsFromContainer();
    }

    /**
     * Each run launches one group and re-posts itself while the decremented count stays positive;
     * a count of 3 gives launches leaving 2, 1 and 0, and the flag drops after the third.
     */
    private final Runnable yoomAnimationDispatcherRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that fires after stopAnimations does nothing and does not re-post.
            if (isDispatcherRunning.get() && allowToPerformAnimations.get()) {
                int yoomCount = atomicYoomCounter.get();
                if (yoomCount > 0) {
                    yoomCount = atomicYoomCounter.decrementAndGet();
                    launchYoomAnimation();
                    if (yoomCount > 0) {
                        yoomAnimationDispatcher.postDelayed(this, INTERVAL_BETWEEN_TWO_DOTS_IN_MS);
                    } else {
                        isDispatcherRunning.set(false);
                    }
                } else {
                    isDispatcherRunning.set(false);
                }
            }
        }
    };

    @Override
    protected void onCleared() {
        stopAnimations();
        yoomContainers.clear();
        super.onCleared();
    }

    @Override
    public void onYoomAtTheEnd(int containerId, int yoomId) {
        // The finished view moves to its container's recycle list for reuse by a later launch.
        recycleViewForYoom(yoomId, containerId);
    }

    @Override
    public void onYoomAtTheMiddle(int containerId, int yoomId) {
        // Both the container item and its listener are looked up at event time; if either is gone
        // the event is dropped.
        YoomAnimatorItem containerItem = yoomContainers.get(containerId);
        if(containerItem != null && containerItem.onMiddleEventListener != null){
            YoomAnimatorItem.YoomAnimatorListener listener = containerItem.onMiddleEventListener.get();
            if(listener != null) {
                listener.onYoomAtMiddle();
            }
        }
    }
    @Override
    public void shouldStartNext(int containerId, int yoomId) {

        List<YoomAnimationView> list = currentYoomAnimation.get(yoomId);

        int nextContainer = getNextContainer(containerId);

        YoomAnimationView nextView = null;
        while (true) {
            for (YoomAnimationView view:
                    list) {
                if (view.getContainerId() == nextContainer){
                    nextView = view;
                    break;
                }
            }
            if (nextView != null || nextContainer == ContainerId.ENV_IMPACT.getContainerId()) {
                break;
            }
            nextContainer = getNextContainer(nextContainer);
        }

        if (nextView != null){
            nextView.rewindYoomAnimationWithStartOffset();
        }
    }

    /**
     * Cycle is ENV_IMPACT, CONSUMPTION, POWER, PRICE and back; any other id maps to ENV_IMPACT.
     */
    private int getNextContainer(int containerId) {
        if(containerId == ContainerId.ENV_IMPACT.getContainerId()){
            return ContainerId.CONSUMPTION.getContainerId();
        } else if(containerId == ContainerId.CONSUMPTION.getContainerId()){
            return ContainerId.POWER.getContainerId();
        } else if(containerId == ContainerId.POWER.getContainerId()){
            return ContainerId.PRICE.getContainerId();
        } else {
            return ContainerId.ENV_IMPACT.getContainerId();
        }
    }

    private void launchYoomAnimation() {
        if(!allowToPerformAnimations.get()){
            Log.i(TAG, "Not allowed to play animation, skip this one");
            return;
        }
        Random rand = new Random();
        // This id keys the group in currentYoomAnimation and comes back in every listener
        // callback.
        int id = rand.nextInt();
        List<YoomAnimationView> yoomAnimationList = new ArrayList<>();
        for (ContainerId containerId: ContainerId.values()) {

            YoomAnimatorItem containerItem = yoomContainers.get(containerId.getContainerId());
            if(containerItem != null && containerItem.viewGroup != null){

                // The weak reference may already be cleared; that container is then skipped.
                ViewGroup viewGroup = containerItem.viewGroup.get();
                if (viewGroup == null) {
                    continue;
                }
                YoomAnimationView yoomAnimationView = createYoomAnimation(getApplication().getApplicationContext(), containerId, id);
                if(yoomAnimationView != null) {
                    // A null listener means a newly created view; a recycled one already has its
                    // path and is added again if it is no longer in this container.
                    if(yoomAnimationView.getListener() == null) {
                        // The path is built once from the container's current size and kept when
                        // the view is recycled.
                        yoomAnimationView.initMyView(viewGroup.getHeight(), viewGroup.getWidth());
                        // Index 0 puts the view behind the container's existing children.
                        viewGroup.addView(yoomAnimationView, 0);
                    } else if (yoomAnimationView.getParent() != viewGroup) {
                        if (yoomAnimationView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) yoomAnimationView.getParent()).removeView(yoomAnimationView);
                        }
                        viewGroup.addView(yoomAnimationView, 0);
                    }
                    // Set after the null check above, so from here on the view counts as
                    // initialised and is not given a second path.
                    yoomAnimationView.setListener(this);
                    yoomAnimationList.add(yoomAnimationView);
                }
            }
        }

        // A launch with no live container stores nothing.
        if(!yoomAnimationList.isEmpty()){
            currentYoomAnimation.put(id, yoomAnimationList);
            // Start animation on the first one
            yoomAnimationList.get(0).rewindYoomAnimation();
        }
    }

    /**
     * Recycled views keep their path and listener, which launchYoomAnimation uses to skip
     * initMyView.
     */
    private YoomAnimationView createYoomAnimation(Context context, ContainerId containerId, int index) {
        // Check first if one view can be reused
        YoomAnimationView recycleYoomAnimation = getRecycleYoomAnimationForContainer(containerId.getContainerId());
        if(recycleYoomAnimation != null){
            recycleYoomAnimation.resetView(index);
            return recycleYoomAnimation;
        }

        switch (containerId){
            case ENV_IMPACT:
                return new EnvironmentalImpactYoomAnimationView(context, index, containerId.getContainerId());
            case CONSUMPTION:
                return new ConsumptionYoomAnimationView(context, index, containerId.getContainerId());
            case POWER:
                return new PowerYoomAnimationView(context, index, containerId.getContainerId());
            case PRICE:
                return new PriceYoomAnimationView(context, index, containerId.getContainerId());
        }
        return null;
    }

    /**
     * Clears every registered container; ids with no registration are skipped inside the single-id
     * version.
     */
    private void clearViewsFromContainer(){
        for (ContainerId containerId: ContainerId.values()) {
            clearViewsFromContainer(containerId.getContainerId());
        }
    }

    private void clearViewsFromContainer(int containerId) {
        YoomAnimatorItem containerItem = yoomContainers.get(containerId);
        if(containerItem != null && containerItem.viewGroup != null) {
            ViewGroup viewGroup = containerItem.viewGroup.get();
            if (viewGroup != null) {
                viewGroup.post(viewGroup::removeAllViews);
            }
        }
    }

    /**
     * Moves this group's finished view for the container to the recycle list, and drops the group
     * when no view matched or none are left.
     */
    private void recycleViewForYoom(int yoomId, int containerId){
        if(currentYoomAnimation != null && currentYoomAnimation.get(yoomId) != null) {
            List<YoomAnimationView> list = currentYoomAnimation.get(yoomId);
            YoomAnimationView yoomAnimationView = null;

            for (YoomAnimationView view: list) {
                if (view.getContainerId() == containerId ){
                    yoomAnimationView = view;
                    break;
                }
            }

            if (yoomAnimationView != null) {
                list.remove(yoomAnimationView);
                recycleViewFromContainer(yoomAnimationView, containerId);
            }
            if(yoomAnimationView != null && !list.isEmpty()){
                currentYoomAnimation.put(yoomId, list);
            } else {
                currentYoomAnimation.remove(yoomId);
            }
        }
    }

    private void recycleViewFromContainer(YoomAnimationView yoomAnimationView, int containerId) {
        List<YoomAnimationView> list = currentYoomAnimationToRecyle.get(containerId);
        if(list == null) {
            list = new ArrayList<>();
        }
        list.add(yoomAnimationView);
        currentYoomAnimationToRecyle.put(containerId, list);
    }

    /**
     * Takes the oldest recycled view for the container, or null when there is none.
     */
    private YoomAnimationView getRecycleYoomAnimationForContainer(int containerId) {
        List<YoomAnimationView> list = currentYoomAnimationToRecyle.get(containerId);
        if(list != null && !list.isEmpty()) {
            return list.remove(0);
        }
        return null;
    }
}
