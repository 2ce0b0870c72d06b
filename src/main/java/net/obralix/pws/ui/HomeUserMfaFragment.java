package net.obralix.pws.ui;

/**
 * The user's home page after a multi-factor sign-in (menu_home_user_mfa); the same cards as the
 * user's home page.
 */
public class HomeUserMfaFragment extends HomeUserFragment {
}
