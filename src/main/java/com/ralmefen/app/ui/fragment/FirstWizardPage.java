/*
 * Shows the first wizard page and makes its link text a tappable HTML anchor; Html.fromHtml alone
 * only styles the span, and LinkMovementMethod is what makes a tap open the link.
 */
package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmefen.app.R;

public class FirstWizardPage extends WizardPage {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_page_0, container, false);

        TextView mLinkView = (TextView) v.findViewById(R.id.link);
        mLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        mLinkView.setText(Html.fromHtml("<a href=\"http://www.jobsite.example\">www.jobsite.example</a>"));

        return v;
    }
}
