/*
 * Final BaseView subclass that declares no members and inherits everything.
 */
package app.view;

import app.ui.BaseView;

public final class DefaultBaseView extends BaseView {
}
