package net.obralix.pws.ui;

/**
 * The managed applications page (ps_menu_managed_applications): the workspace apps the policy
 * manages, with their install state, as AppsFragment lists them.
 */
public class ManagedApplicationsFragment extends AppsFragment {
}
