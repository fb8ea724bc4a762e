/*
 * Builds a non-cancelable update prompt on top of a QMUI dialog builder. Builder collects a title,
 * content and two optional button labels with click listeners, and create passes them to the
 * private constructor. When the dialog is built, onCreateContent inflates the layout and fills it
 * in. Each button is shown only when its label is non-empty, and a click goes to the stored
 * listener with the dialog and a standard button id.
 */
package com.zalrevio.mpaas;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.core.utils.ResFinder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;

/**
 * 版本更新对话框
 */
public class VersionInfoDialog extends QMUIDialogBuilder {
    /**
     * Values copied from Builder; any of them may be null, which onCreateContent treats the same
     * as empty.
     */
    private CharSequence title;
    private CharSequence content;
    private CharSequence laterText;
    private CharSequence updateText;
    private DialogInterface.OnClickListener onLaterClickListener;
    private DialogInterface.OnClickListener onUpdateClickListener;


    private VersionInfoDialog(Context context,
                              CharSequence title,
                              CharSequence content,
                              CharSequence laterText,
                              DialogInterface.OnClickListener onLaterClickListener,
                              CharSequence updateText,
                              DialogInterface.OnClickListener onUpdateClickListener) {
        super(context);
        this.title = title;
        this.content = content;

        this.laterText = laterText;
        this.onLaterClickListener = onLaterClickListener;

        this.updateText = updateText;
        this.onUpdateClickListener = onUpdateClickListener;
        // Neither the back key nor a tap outside can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected View onCreateContent(QMUIDialog dialog, QMUIDialogView parent, Context context) {
        // Corner radius of 10dp, converted to pixels for the screen density.
        parent.setRadius(QMUIDisplayHelper.dp2px(context,10));

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout and view ids are looked up by name at runtime through ResFinder, so the
        // layout must be named dialog_update and contain these four views.
        View view = inflater.inflate(ResFinder.layoutId(context,"dialog_update"), parent,false);
        TextView tv_title = view.findViewById(ResFinder.viewId(context,"tv_title"));
        TextView tv_content = view.findViewById(ResFinder.viewId(context,"tv_content"));
        TextView btn_later = view.findViewById(ResFinder.viewId(context,"btn_later"));
        TextView btn_update = view.findViewById(ResFinder.viewId(context,"btn_update"));
        // The content view is attached to parent here, before the null return.
        parent.addView(view);

        // An empty title or content keeps whatever text the layout already defines.
        if(!TextUtils.isEmpty(title)) tv_title.setText(title);
        if(!TextUtils.isEmpty(content)) tv_content.setText(content);
        if(!TextUtils.isEmpty(laterText)){
            btn_later.setText(laterText);
            btn_later.setVisibility(View.VISIBLE);
            btn_later.setOnClickListener(v -> {
                if(onLaterClickListener != null){
                    // mDialog is the dialog the superclass built; the later button reports
                    // BUTTON_NEGATIVE and the update button BUTTON_POSITIVE, and neither click
                    // dismisses the dialog in this code.
                    onLaterClickListener.onClick(mDialog,DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }else{
            btn_later.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(updateText)){
            btn_update.setText(updateText);
            btn_update.setVisibility(View.VISIBLE);
            btn_update.setOnClickListener(v -> {
                if(onUpdateClickListener != null){
                    onUpdateClickListener.onClick(mDialog,DialogInterface.BUTTON_POSITIVE);
                }
            });
        }else{
            btn_update.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * Setters return this for chaining; unset values stay null, which hides the matching button.
     */
    public static class Builder{
        private CharSequence title;
        private CharSequence content;
        private CharSequence laterText;
        private CharSequence updateText;
        private DialogInterface.OnClickListener onLaterClickListener;
        private DialogInterface.OnClickListener onUpdateClickListener;
        private Context context;


        public Builder(Context context){
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * The label and listener are set together; an empty label hides the button even when a
         * listener is given.
         */
        public Builder setOnLaterClickListener( CharSequence laterText, DialogInterface.OnClickListener onLaterClickListener) {
            this.laterText = laterText;
            this.onLaterClickListener = onLaterClickListener;
            return this;
        }

        public Builder setOnUpdateClickListener(CharSequence updateText,DialogInterface.OnClickListener onUpdateClickListener) {
            this.updateText = updateText;
            this.onUpdateClickListener = onUpdateClickListener;
            return this;
        }

        public VersionInfoDialog create(){
            return new VersionInfoDialog(context,title,content,laterText, onLaterClickListener,updateText,onUpdateClickListener);
        }
    }
}
