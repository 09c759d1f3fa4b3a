/*
 * A notice with an action: the user sees the title and summary and may run the action (e.g.
 * unlock a vault that is ready) from it.
 */
package de.prinonor.powerfolder.ui.notices;

import de.prinonor.powerfolder.util.Reject;

public class RunnableNotice {

    private final String title;
    private final String summary;
    private final Runnable runnable;
    private final NoticeSeverity severity;

    public RunnableNotice(String title, String summary, Runnable runnable,
        NoticeSeverity severity)
    {
        Reject.ifNull(runnable, "Runnable");
        this.title = title;
        this.summary = summary;
        this.runnable = runnable;
        this.severity = severity != null ? severity : NoticeSeverity.INFORMATION;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public NoticeSeverity getSeverity() {
        return severity;
    }

    /** Runs the notice's action. */
    public void run() {
        runnable.run();
    }

    @Override
    public String toString() {
        return "Notice '" + title + "': " + summary;
    }
}
