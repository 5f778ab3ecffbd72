/*
 * Makes one of eight MainActivity panes, from the splash screen through the registration steps to
 * the web view, the visible one by hiding every other visible pane and then showing the requested
 * pane. Afterwards the requested id is stored in the activity's curPane field, even when it
 * matches none of the eight, in which case all eight panes end up hidden.
 */
package jp.nornetia.cremas3;

import android.view.View;

public class SwitchPane {

    private MainActivity act = null;

    SwitchPane( MainActivity a ) {
        act = a;
    }

    /**
     * The views are looked up on every call, so all eight ids must exist in the activity's current
     * layout, or findViewById returns null.
     */
    public void switchPane(int paneId) {
        View p0 = act.findViewById(R.id.p_splash);
        View p1 = act.findViewById(R.id.p_reg0);
        View p2 = act.findViewById(R.id.p_reg1);
        View p3 = act.findViewById(R.id.p_reg2);
        View p4 = act.findViewById(R.id.p_reg3);
        View p5 = act.findViewById(R.id.p_reg4a);
        View p6 = act.findViewById(R.id.p_reg4b);
        View p7 = act.findViewById(R.id.p_webview);

        // Only panes that are visible and are not the target are set to GONE, so INVISIBLE panes
        // stay as they are. Example: switchPane(R.id.p_reg1) called from the splash screen hides
        // p_splash here and shows p_reg1 below.
        if ( paneId != R.id.p_splash ) {
            if ( p0.getVisibility() == View.VISIBLE ) p0.setVisibility(View.GONE);
        }
        if ( paneId != R.id.p_reg0 ) {
            if ( p1.getVisibility() == View.VISIBLE ) p1.setVisibility(View.GONE);
        }
        if ( paneId != R.id.p_reg1 ) {
            if ( p2.getVisibility() == View.VISIBLE ) p2.setVisibility(View.GONE);
        }
        if (paneId != R.id.p_reg2) {
            if ( p3.getVisibility() == View.VISIBLE ) p3.setVisibility(View.GONE);
        }
        if (paneId != R.id.p_reg3) {
            if ( p4.getVisibility() == View.VISIBLE ) p4.setVisibility(View.GONE);
        }
        if (paneId != R.id.p_reg4a) {
            if ( p5.getVisibility() == View.VISIBLE ) p5.setVisibility(View.GONE);
        }
        if ( paneId != R.id.p_reg4b ) {
            if ( p6.getVisibility() == View.VISIBLE ) p6.setVisibility(View.GONE);
        }
        if ( paneId != R.id.p_webview ) {
            if ( p7.getVisibility() == View.VISIBLE ) p7.setVisibility(View.GONE);
        }

        switch ( paneId ) {
            case R.id.p_splash:
                p0.setVisibility(View.VISIBLE);
                break;
            case R.id.p_reg0:
                p1.setVisibility(View.VISIBLE);
                break;
            case R.id.p_reg1:
                p2.setVisibility(View.VISIBLE);
                break;
            case R.id.p_reg2:
                p3.setVisibility(View.VISIBLE);
                break;
            case R.id.p_reg3:
                p4.setVisibility(View.VISIBLE);
                break;
            case R.id.p_reg4a:
                p5.setVisibility(View.VISIBLE);
                break;
            case R.id.p_reg4b:
                p6.setVisibility(View.VISIBLE);
                break;
            case R.id.p_webview:
                p7.setVisibility(View.VISIBLE);
                break;
            // An id outside the eight shows nothing, leaving every pane hidden.
            default:
                break;
        }
        // The id is recorded even when it is unknown.
        act.curPane = paneId;
    }
}
