package org.bratebex.multiradio;

/**
 * A SIP buddy, as named by MyAppObserver.notifyBuddyState. The app keeps no buddy list, so no
 * instance is ever made.
 */
class MyBuddy {
}
