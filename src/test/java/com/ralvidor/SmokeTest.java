package com.ralvidor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void reachesMainMenu() {
        Phone p = Phone.start();
        try {
            p.await(613618837, 30000);
            assertEquals(613618837, p.screen());
        } finally {
            p.stop();
        }
    }
}
