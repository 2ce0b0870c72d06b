package net.obralix.pws.ui;

/**
 * The user's home page (menu_home_user): the connection and compliance cards of HomeFragment.
 */
public class HomeUserFragment extends HomeFragment {
}
