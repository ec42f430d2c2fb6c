/*
 * Declares everything the activity's platform-view host and launcher need from a shown app: its
 * ids and package, placement and size in pixels, touch forwarding with an offset added to each
 * event, visibility, back key, teardown, and a ready callback that passes the view id and the
 * view.
 */
package ui.display;

import android.view.MotionEvent;
import callback.BiCallback;
import callback.PackageCallback;

/** A view that shows an app on a virtual display of its own. */
public interface AppView {
    int getViewId();

    int getDisplayId();

    String getCurrentPackageName();

    void setCurrentPackageName(String packageName);

    void setScalingFactor(double factor);

    float getTouchOffsetX();

    float getTouchOffsetY();

    void setPosition(double x, double y);

    void setSize(double width, double height);

    void sendMotionEvent(MotionEvent event);

    void show();

    void hide();

    void release();

    void sendBackKey();

    void bindPackage(String packageName, PackageCallback callback);

    void onReady(BiCallback callback);
}
