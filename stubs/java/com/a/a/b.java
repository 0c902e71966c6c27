// Stand-in for the permission helper's callback: a() when every permission is granted, a(String) with the first one missing.
package com.a.a;

public interface b {
    void a();

    void a(String permission);
}
