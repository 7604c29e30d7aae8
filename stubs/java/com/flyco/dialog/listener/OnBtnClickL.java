// Stand-in for FlycoDialog (com.flyco.dialog), which no registry serves: the listener a dialog button calls when clicked.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
