/*
 * Callback that a hosting context implements to learn which FormAddressProposalItem row was
 * tapped.
 */
package com.selvelor.esoftlink.android.view.account.widget;

public interface IAddressProposal {
    void onAddressProposalClicked(FormAddressProposalItem value);
}
