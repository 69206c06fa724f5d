// Stand-in for the host platform's API: the buttons a confirm offers.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
