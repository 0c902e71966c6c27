// Stand-in for the Calldorado SDK's events.
package com.calldorado;

public class CalldoradoEventsManager {
    public interface CalldoradoEventCallback {
        void onLoadingStarted();

        void onLoadingFinished();

        void onLoadingError(String error);
    }
}
