// Stand-in for material-dialogs' DialogAction: names the button a callback is for.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
