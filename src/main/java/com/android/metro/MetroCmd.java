/*
 * Routes XML bridge commands named metro to a MetroMulticastManager it owns. The Boolean result
 * records whether any recognised value was applied, and it goes back to the bridge when the
 * request attribute is "true". SetupCmdLauncher must run first, since metro returns false while
 * main is null.
 */
package com.android.metro;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.metroapp.uViewGroup;

public class MetroCmd {
    private uDebug udebug = new uDebug(32, "[MetroCmd]");

    private MainActivity main = null;
    private uBridge bridge = null;
    private uViewGroup mviews = null;

    public MetroMulticastManager mmanager = null;

    /**
     * The manager is created here but is not wired to the bridge and views until SetupCmdLauncher.
     */
    public MetroCmd() {
        mmanager = new MetroMulticastManager();
    }

    /**
     * A second call does nothing, since mmanager is cleared after Destroy.
     */
    public void Destroy()
    {
        if ( null != mmanager ) {
            mmanager.Destroy();
            mmanager = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if ( null != mmanager ) {
            mmanager.Destroy();
            mmanager = null;
        }

        super.finalize();
    }

    /**
     * Views 0 and 1 of mv must exist: the manager gets the player of view 0 and the web view of
     * view 1.
     */
    public void SetupCmdLauncher(MainActivity m, uBridge mb, uViewGroup mv) {
        main = m;
        bridge = mb;
        mviews = mv;

        mmanager.SetBridge(m, mb, mviews.GetView(0).GetPlayer(), mviews.GetView(1).GetWebView());
    }

    /**
     * Only cmd "metro" is handled. Any other name, including UnKnown, yields false, which is
     * logged with the command XML.
     */
    public void Command(String target, uXmlCommand cmd) {
        Boolean bcommand = false;
        String request = cmd.GetAtt("request");
        String strCmd = cmd.cmd();

        udebug.lm("strCmd = %s", strCmd);

        if ( false == "UnKnown".equals(strCmd) ) {
            if ( "metro".equals(strCmd) ) {
                bcommand = metro(target, cmd);
            }
        }

        if ( bcommand == false ) {
            udebug.lm(31, "bcommand false = %s", cmd.GetXml());
        }

        if ( true == "true".equals(request) ) {
            bridge.ResponseData(cmd, "%s", bcommand);
        }
    }

    /*
     Handles the <metro> command: value/start, value/live1/event and value/manager.
     */
    public Boolean metro(String target, uXmlCommand cmd) {
        // start and manager each act on "true" or "false"; live1_event is only acknowledged.
        // Example: start=true alone starts the socket and returns true, while a command with none
        // of the three nodes returns false.
        Boolean bcommand = false;

        if ( false == "metro".equals(cmd.cmd()) ) {
            return false;
        }

        if ( null == main ) {
            return false;
        }

        String request = cmd.GetAtt("request");
        String start = cmd.GetNodeValue("value/start");
        String live1_event = cmd.GetNodeValue("value/live1/event");
        String manager = cmd.GetNodeValue("value/manager");

        udebug.lm("start = %s", start);
        udebug.lm("live1_event = %s", live1_event);
        udebug.lm("manager = %s", manager);

        if ( "true".equals(start) ) {
            mmanager.StartSocket();
            bcommand = true;
        } else if ( "false".equals(start) ) {
            mmanager.StopSocket();
            bcommand = true;
        }

        if ( "true".equals(live1_event) ) {
            bcommand = true;
        } else if ( "false".equals(live1_event) ) {
            bcommand = true;
        }

        if ( "true".equals(manager) ) {
            mmanager.Enable(true);
            bcommand = true;
        } else if ( "false".equals(manager) ) {
            mmanager.Enable(false);
            bcommand = true;
        }

        // When called through Command with request="true", the response is sent here; uBridge
        // answers a command once, so Command's own call then sends nothing.
        if ( ( null != request ) && true == request.equals("true") ) {
            if ( "true".equals(request) ) {
                bridge.ResponseData(cmd, "%s", bcommand);
            }
        }

        return bcommand;
    }
}
