/*
 * Shows a scrolling log of status messages above a progress bar whose painted text is a free label
 * while indeterminate, or a percentage such as "42%" otherwise.
 */
package de.norvavel.erpal.filehandler.view;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class StatusPanel extends JPanel {
	private JTextArea statusTextArea = new JTextArea();
	private JProgressBar progressBar = new JProgressBar();

	public StatusPanel() {
		super(new BorderLayout());

		this.add(new JScrollPane(statusTextArea), BorderLayout.CENTER);
		this.add(progressBar, BorderLayout.SOUTH);

		progressBar.setIndeterminate(true);
		progressBar.setStringPainted(true);

		this.setProgressValue("Ready");
	}

	public void appendInfoText(String msg) {
		statusTextArea.append(msg + "\n");
		// Moving the caret to the end makes the scroll pane follow the newest line.
		statusTextArea.setCaretPosition(statusTextArea.getText().length());
	}

	/**
	 * Only one of the two values is used: the label when indeterminate, the percentage otherwise.
	 */
	public void setIndeterminate(boolean indeterminate, String progressString, int progressPercentage) {
		progressBar.setIndeterminate(indeterminate);
		if (indeterminate) {
			this.setProgressValue(progressString);
		} else {
			this.setProgressValue(progressPercentage);
		}
	}

	public void setProgressValue(String progressString) {
		// A null label keeps the text already shown.
		if (progressString != null) {
			progressBar.setString(progressString);
		}
	}

	public void setProgressValue(int progressPercentage) {
		this.setProgressValue("" + progressPercentage + "%");
		progressBar.setValue(progressPercentage);
	}
}
