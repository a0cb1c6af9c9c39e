package d.a.a.a;

import java.util.ArrayList;

/** Stand-in for the Play billing library's BillingFlowParams (obfuscated name), with the fields the flow reads. */
public class f_2 {
    public boolean a;
    public String b;
    public String c;
    public String d;
    public String e;
    public int f;
    public ArrayList<j> g;
    public boolean h;

    public f_2(Object unused) {
    }
}
