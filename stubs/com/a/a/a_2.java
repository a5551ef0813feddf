// Stand-in for the crash-report kit that Home hands to a.a.a.a.c.a, under the name that Home uses.
package com.a.a;

public class a_2 {
}
