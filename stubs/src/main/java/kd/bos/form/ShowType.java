// Stand-in for the host platform's API: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
