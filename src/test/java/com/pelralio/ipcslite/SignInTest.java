package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;

import com.pelralio.ipcslite.services.IPCSService;

import org.junit.Test;

public class SignInTest extends AppHost {

	@Test
	public void signInOpensEventList() {
		signIn();
		assertEquals(USER, IPCSService.account);
	}
}
