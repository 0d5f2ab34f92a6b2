/*
 * A four-cell code entry widget where each EditText is meant to hold one character. Each cell's
 * TextWatcher moves focus forward when the cell fills and back when it is cleared. Text beyond the
 * first character goes to the next cell. codes mirrors each cell's last seen text by index; the
 * watcher compares against it to tell filling, clearing and replacing apart, so it must stay the
 * same size as editTexts. Whenever all four entries are non-empty, the listener gets their
 * concatenation. A key listener handles delete on an already empty cell by stepping back.
 */
package com.bytedance.pendah.sdk.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bytedance.pendah.sdk.R;

import java.util.ArrayList;

public class CodeInputView extends LinearLayout {

    /**
     * Optional; when null, the finished code is never reported.
     */
    private ResultCallback listener;

    private ArrayList<EditText> editTexts;

    /**
     * Last text seen per cell, indexed like editTexts and written at the end of each watcher call.
     */
    private ArrayList<String> codes;

    /**
     * Indexed like editTexts so a watcher can detach itself while it rewrites its own cell.
     */
    private ArrayList<TextWatcher> watchers = new ArrayList<>();

    public CodeInputView(Context context) {
        super(context);
        initViews();
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CodeInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CodeInputView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Safe to call before setup: it returns at once if the lists are missing.
     */
    public final void resetCode() {
        if (editTexts == null || codes == null) {
            return;
        }

        // codes is emptied before the cells are cleared, so each setText("") below reaches its
        // watcher as empty-to-empty and takes no branch, so focus does not move.
        codes.clear();
        for (int i = 0; i < editTexts.size(); i++) {
            codes.add("");
        }

        for (int i = 0; i < editTexts.size(); i++) {
            editTexts.get(i).setText("");
            // Only the first cell gets the stroke background; the rest get the plain border.
            if (i != 0) {
                editTexts.get(i).setBackground(getContext().getDrawable(R.drawable.pendah_ic_boarder_rect));
            } else {
                editTexts.get(i).setBackground(
                        getContext().getDrawable(R.drawable.pendah_background_rectangle_stroke));
            }
        }

        editTexts.get(0).setFocusableInTouchMode(true);
        editTexts.get(0).setFocusable(true);
        editTexts.get(0).requestFocus();
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Every cell is tried because the keyboard may belong to whichever one has focus.
        for (EditText editText : editTexts) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public EditText getFirstEdit() {
        return editTexts.get(0);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * The layout must provide number_1 to number_4; their order in editTexts sets the order focus
     * moves in.
     */
    private void initViews() {
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.pendah_code_input, this, true);
        EditText edit1 = rootView.findViewById(R.id.number_1);
        EditText edit2 = rootView.findViewById(R.id.number_2);
        EditText edit3 = rootView.findViewById(R.id.number_3);
        EditText edit4 = rootView.findViewById(R.id.number_4);
        editTexts = new ArrayList<>();
        editTexts.add(edit1);
        editTexts.add(edit2);
        editTexts.add(edit3);
        editTexts.add(edit4);
        codes = new ArrayList<>();
        for (int i = 0; i < editTexts.size(); i++) {
            codes.add("");
        }

        for (final EditText editText : editTexts) {
            TextWatcher watcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Position comes from the list rather than the loop, so watchers and key
                    // listeners share one index rule.
                    int index = editTexts.indexOf(editText);
                    if (index < 0) {
                        return;
                    }
                    String oldString = codes.get(index);
                    String newString = s == null ? null : s.toString();
                    // Filling an empty cell highlights it and the next cell, and puts the cursor
                    // at the end of the next cell.
                    if (isEmpty(oldString) && !isEmpty(newString)) {
                        editText.setBackground(getContext().getDrawable(
                                R.drawable.pendah_background_rectangle_stroke));
                        // Index 3 is the last of the four cells, so there is nowhere to move
                        // focus.
                        if (index < 3) {
                            editTexts.get(index + 1).setBackground(getContext().getDrawable(
                                    R.drawable.pendah_background_rectangle_stroke));
                            editTexts.get(index + 1).requestFocus();
                            Editable editable = editTexts.get(index + 1).getEditableText();
                            if (editable != null) {
                                int len = editable.length();
                                editTexts.get(index + 1).setSelection(len);
                            }
                        }
                    } else if (!isEmpty(oldString) && isEmpty(newString)) {
                        if (index == 0) {
                            EditText edit = editTexts.get(0);
                            edit.setFocusableInTouchMode(true);
                            edit.setFocusable(true);
                            edit.requestFocus();

                            Editable editable = edit.getEditableText();
                            if (editable != null) {
                                int len = editable.length();
                                edit.setSelection(len);
                            }
                            editText.setBackground(getContext().getDrawable(
                                    R.drawable.pendah_background_rectangle_stroke));
                        } else {
                            EditText edit = editTexts.get(index - 1);
                            edit.setFocusableInTouchMode(true);
                            edit.setFocusable(true);
                            edit.requestFocus();

                            Editable editable = edit.getEditableText();
                            if (editable != null) {
                                int len = editable.length();
                                edit.setSelection(len);
                            }

                            editText.setBackground(getContext().getDrawable(
                                    R.drawable.pendah_ic_boarder_rect));
                        }
                    } else if (!isEmpty(oldString) && !isEmpty(newString)) {
                        // 只保留第一个字符，其余内容移到下一个输入框
                        String head = "";
                        String tail = "";
                        // Example: a cell holding "5" becomes "57", giving head "5" and tail "7";
                        // "7" is written into the next cell, and if that cell was empty its
                        // watcher takes the filling branch and moves focus on.
                        if (newString.length() > 1) {
                            tail = newString.substring(1);
                            head = newString.substring(0, 1);
                        } else {
                            head = newString;
                        }

                        editText.setBackground(getContext().getDrawable(
                                R.drawable.pendah_background_rectangle_stroke));
                        if (index < 3) {
                            editTexts.get(index + 1).setBackground(getContext().getDrawable(
                                    R.drawable.pendah_background_rectangle_stroke));
                            editTexts.get(index + 1).requestFocus();
                            // Writing the tail runs the next cell's watcher; a single replaced
                            // digit has no tail and leaves the next cell as it is. In the last cell
                            // the tail is dropped.
                            if (!tail.isEmpty()) {
                                editTexts.get(index + 1).setText(tail);
                            }
                        }
                        // Without detaching, setText(head) would re-enter this replace branch with
                        // the cell's own watcher and keep setting the text again.
                        editText.removeTextChangedListener(watchers.get(index));
                        editText.setText(head);
                        editText.addTextChangedListener(watchers.get(index));
                        // codes records only the kept first character, not the full text that was
                        // typed.
                        newString = head;
                    }
                    // In the filling and replace cases, the next cell's watcher has already run
                    // and recorded its own entry by now.
                    codes.set(index, newString);

                    if (listener != null) {
                        // Runs on every change while all cells are filled, so replacing a digit in
                        // a full code reports the new code again.
                        int num = 0;
                        for (String code : codes) {
                            if (!isEmpty(code)) {
                                num++;
                            }
                        }
                        if (num == 4) {
                            StringBuilder stringBuilder = new StringBuilder();
                            for (String code : codes) {
                                stringBuilder.append(code);
                            }
                            listener.onResult(stringBuilder.toString());
                        }
                    }
                }

            };

            watchers.add(watcher);
            editText.addTextChangedListener(watcher);
            editText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only an empty cell is handled; a non-empty one lets the normal delete run,
                    // and the watcher handles the result.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                        Editable editable = editText.getText();
                        if (editable != null && editable.length() > 0) {
                            return false;
                        }

                        int index = editTexts.indexOf(editText);
                        if (index < 0) {
                            return false;
                        }

                        // Stepping back only moves focus and highlight; the previous cell's
                        // character is not deleted.
                        if (index > 0) {
                            EditText prev = editTexts.get(index - 1);
                            prev.setBackground(getContext().getDrawable(
                                    R.drawable.pendah_background_rectangle_stroke));
                            prev.requestFocus();

                            Editable prevEditable = prev.getEditableText();
                            if (prevEditable != null) {
                                int len = prevEditable.length();
                                prev.setSelection(len);
                            }
                            editText.setBackground(getContext().getDrawable(
                                    R.drawable.pendah_ic_boarder_rect));
                        } else {
                            editText.setBackground(getContext().getDrawable(
                                    R.drawable.pendah_background_rectangle_stroke));
                            editText.requestFocus();
                        }
                    }
                    // Always returns false, so the key event still goes on to normal handling.
                    return false;
                }
            });
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
