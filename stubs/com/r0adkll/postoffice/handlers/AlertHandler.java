// Stand-in for the unavailable PostOffice dialog library: receives the alert mail's button presses.
package com.r0adkll.postoffice.handlers;

public interface AlertHandler {
    void onAccept();

    void onDecline();
}
