// Stand-in for material-dialogs' MaterialDialog: an android.app.AlertDialog built from the Builder's settings.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collection;

/**
 * Built on the platform AlertDialog, so the layout, styling and view ids are the platform's; the
 * real MaterialDialog draws its own layout.
 */
public class MaterialDialog extends AlertDialog {

    private final Builder builder;
    private ProgressBar progressBar;
    private ListView listView;
    private boolean cancelled;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;

        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }
        if (builder.icon != null) {
            setIcon(builder.icon);
        }
        setCancelable(builder.cancelable);
        setOnCancelListener(builder.cancelListener);
        setOnDismissListener(builder.dismissListener);
        // Listeners are set again in onCreate, so that autoDismiss decides whether a tap dismisses.
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }

        if (builder.items != null) {
            listView = new ListView(context);
            if (builder.singleChoiceCallback != null) {
                listView.setAdapter(new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_single_choice, builder.items));
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (builder.selectedIndex >= 0) {
                    listView.setItemChecked(builder.selectedIndex, true);
                }
            } else {
                listView.setAdapter(new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_1, builder.items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (MaterialDialog.this.builder.listCallback != null) {
                            MaterialDialog.this.builder.listCallback.onSelection(MaterialDialog.this,
                                    view, position, MaterialDialog.this.builder.items[position]);
                        }
                        if (MaterialDialog.this.builder.autoDismiss) {
                            dismiss();
                        }
                    }
                });
            }
            setView(listView);
        } else if (builder.showProgress) {
            if (builder.indeterminate) {
                progressBar = new ProgressBar(context);
            } else {
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(builder.maxProgress);
            }
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            progressBar.setPadding(padding, padding / 2, padding, padding / 2);
            setView(progressBar);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenToButton(BUTTON_POSITIVE, DialogAction.POSITIVE);
        listenToButton(BUTTON_NEGATIVE, DialogAction.NEGATIVE);
    }

    private void listenToButton(int which, final DialogAction action) {
        Button button = getButton(which);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action == DialogAction.POSITIVE) {
                    if (builder.singleChoiceCallback != null) {
                        int position = listView.getCheckedItemPosition();
                        if (position != ListView.INVALID_POSITION) {
                            View item = listView.getChildAt(position - listView.getFirstVisiblePosition());
                            builder.singleChoiceCallback.onSelection(MaterialDialog.this, item, position,
                                    builder.items[position]);
                        }
                    }
                    if (builder.onPositive != null) {
                        builder.onPositive.onClick(MaterialDialog.this, action);
                    }
                } else if (builder.onNegative != null) {
                    builder.onNegative.onClick(MaterialDialog.this, action);
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void cancel() {
        cancelled = true;
        super.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isIndeterminateProgress() {
        return builder.showProgress && builder.indeterminate;
    }

    public void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public TextView getTitleView() {
        // AlertDialog's own title view, whose id is internal to the platform.
        return (TextView) findViewById(getContext().getResources().getIdentifier("alertTitle", "id", "android"));
    }

    public TextView getContentView() {
        return (TextView) findViewById(android.R.id.message);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected Drawable icon;
        protected CharSequence[] items;
        protected ListCallback listCallback;
        protected ListCallbackSingleChoice singleChoiceCallback;
        protected int selectedIndex = -1;
        protected SingleButtonCallback onPositive;
        protected SingleButtonCallback onNegative;
        protected DialogInterface.OnCancelListener cancelListener;
        protected DialogInterface.OnDismissListener dismissListener;
        protected boolean cancelable = true;
        protected boolean autoDismiss = true;
        protected boolean showProgress;
        protected boolean indeterminate;
        protected int maxProgress;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.indeterminate = indeterminate;
            this.maxProgress = max;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder items(int arrayRes) {
            this.items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        public Builder items(Collection<String> items) {
            this.items = items.toArray(new CharSequence[0]);
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
