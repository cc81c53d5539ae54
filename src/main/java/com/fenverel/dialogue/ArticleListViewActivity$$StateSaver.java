/*
 * Saves and restores the activity's mIssue field as a Parcelable in the instance state Bundle,
 * under the key "mIssue".
 */
package com.fenverel.dialogue;

public class ArticleListViewActivity$$StateSaver<T extends com.fenverel.dialogue.ArticleListViewActivity>
    extends com.evernote.android.state.Injector.Object<T>
{
  private static final java.util.HashMap<String, com.evernote.android.state.Bundler<?>> BUNDLERS = new java.util.HashMap<String, com.evernote.android.state.Bundler<?>>();

  private static final com.evernote.android.state.InjectionHelper HELPER = new com.evernote.android.state.InjectionHelper("com.fenverel.dialogue.ArticleListViewActivity$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, android.os.Bundle source)
  {
    // Called through StateSaver.restoreInstanceState in the activity's onCreate.
    target.mIssue = (com.fenverel.dialogue.models.Issue) HELPER.getParcelable(source, "mIssue");
  }

  @Override
  public void save(T target, android.os.Bundle destination)
  {
    // Called through StateSaver.saveInstanceState in onSaveInstanceState.
    HELPER.putParcelable(destination, "mIssue", target.mIssue);
  }
}
