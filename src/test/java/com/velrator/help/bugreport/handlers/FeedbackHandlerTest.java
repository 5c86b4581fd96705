/*
 * Tests how FeedbackHandler picks the feedback link from an ini-style file each test rewrites
 * before asking.
 */
package com.velrator.help.bugreport.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class FeedbackHandlerTest {

	private static final Path FILE = Path.of("target", "Url3.ini"); //$NON-NLS-1$ //$NON-NLS-2$

	static {
		// Set in a static initializer so the property points at the test file before any handler
		// is constructed.
		System.setProperty("com.velrator.help.bugreport.onlineFile", FILE.toUri().toString()); //$NON-NLS-1$
	}

	private static String link(FeedbackHandler handler, String text) throws IOException {
		Files.writeString(FILE, text);
		return handler.getFeedbackLink();
	}

	@Test
	public void picksPlainFormsUrlWithoutProduct() throws IOException {
		// The version-suffixed key is skipped and the value after the first '=' is kept whole.
		assertEquals("https://forms.example/f?a=1&b=2", link(new FeedbackHandler(), //$NON-NLS-1$
				"Support file\nFormsUrl_4.38.0=https://forms.example/v\nFormsUrl=https://forms.example/f?a=1&b=2\n")); //$NON-NLS-1$
	}

	@Test
	public void readsAgainOnlyWhileMissingOrBlank() throws IOException {
		FeedbackHandler handler = new FeedbackHandler();
		assertNull(link(handler, "Other=x\n")); //$NON-NLS-1$
		assertEquals("", link(handler, "FormsUrl=\n")); //$NON-NLS-1$ //$NON-NLS-2$
		// With two FormsUrl lines the last one wins; once a non-blank link is held, the next
		// rewrite is ignored.
		assertEquals("https://forms.example/2", //$NON-NLS-1$
				link(handler, "FormsUrl=https://forms.example/1\nFormsUrl=https://forms.example/2\n")); //$NON-NLS-1$
		assertEquals("https://forms.example/2", link(handler, "FormsUrl=https://forms.example/3\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
