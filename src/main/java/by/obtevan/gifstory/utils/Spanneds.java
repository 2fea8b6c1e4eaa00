/*
 * Builds styled text for TextViews. It can make a whole string bold, or join a bold label and gray
 * text, or join two lines with the second scaled in size. Each method computes span offsets from
 * the plain lengths of its input strings.
 */
package by.obtevan.gifstory.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import by.obtevan.gifstory.R;

public class Spanneds {

	public static Spanned makeBoldSpanned(String text) {
		SpannableString result = new SpannableString(text);
		int boldStyle = Typeface.BOLD;
		// Span flags of 0 are used here and in the other methods.
		result.setSpan(new StyleSpan(boldStyle), 0, text.length(), 0);
		return result;
	}

	public static Spanned makeBoldWithNormalSpanned(Context context, String bold, String normal) {
		// Three spaces separate the parts. With bold "Likes" and normal "12" the result is "Likes
		// 12", bold over 0 to 5 and gray over 5 to 10, so the gray span also covers the spaces.
		String joinedString = String.format("%s   %s", bold, normal);
		SpannableString result = new SpannableString(joinedString);

		// Normal text color
		result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_gray)), bold.length(), joinedString.length(), 0);

		// Bold text style
		int boldStyle = Typeface.BOLD;
		result.setSpan(new StyleSpan(boldStyle), 0, bold.length(), 0);

		return result;
	}

	public static Spanned makeTwoLineSpanned(String firstLine, String secondLine, float proportion, boolean boldFirst) {
		String joinedString = String.format("%s<br/>%s", firstLine, secondLine);
		// Html.fromHtml turns <br/> into a newline, so the second line starts at
		// firstLine.length(). These offsets hold only if firstLine has no markup or entities that
		// change its rendered length.
		SpannableString result = new SpannableString(Html.fromHtml(joinedString));

		// Proportional text on second line
		result.setSpan(new RelativeSizeSpan(proportion), firstLine.length(), result.length(), 0);

		// Bold (or not) text on first line
		if (boldFirst) {
			int boldStyle = Typeface.BOLD;
			result.setSpan(new StyleSpan(boldStyle), 0, firstLine.length(), 0);
		}

		return result;
	}

}
