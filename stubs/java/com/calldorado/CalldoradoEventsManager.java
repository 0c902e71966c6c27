// Stand-in for the Calldorado SDK's events; its callback names are the SDK's own.
package com.calldorado;

public class CalldoradoEventsManager {
    public interface CalldoradoEventCallback {
        void j();

        void k();

        void a(String error);
    }
}
