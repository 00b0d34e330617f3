/*
 * Checks one EditText: blank or whitespace-only text shows a short toast, moves focus to the field
 * and returns false; otherwise it returns true.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.widget.EditText;

public class ValidateEditText {
	public static boolean validate(EditText edit, Context context) {
		boolean validate = false;
		String content = edit.getText().toString();
		if (StringUtil.isEmpty(content)) {
			validate = false;
			ToastUtil.showmToast(context, "内容不能为空", 500);
			edit.requestFocus();
		} else {
			validate = true;
		}
		return validate;
	}
}
