package com.ralvidor;

import java.lang.reflect.InvocationTargetException;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside the game: one game is started per class (fresh record store, at its
 * main menu), and the class is loaded again by the game's own class loader, so its code calls the
 * game's classes as the game runs them, and they find the game's resources. Test methods only
 * (no @Before/@After); methods run in name order.
 */
public final class InGame extends BlockJUnit4ClassRunner {
    private Phone phone;

    public InGame(Class<?> type) throws InitializationError {
        super(type);
    }

    @Override
    public void run(RunNotifier notifier) {
        try {
            phone = Phone.start();
        } catch (Throwable e) {
            notifier.fireTestFailure(new Failure(getDescription(), e));
            return;
        }
        try {
            super.run(notifier);
        } finally {
            phone.stop();
        }
    }

    @Override
    protected java.util.List<FrameworkMethod> computeTestMethods() {
        java.util.List<FrameworkMethod> methods = new java.util.ArrayList<FrameworkMethod>(super.computeTestMethods());
        java.util.Collections.sort(methods, new java.util.Comparator<FrameworkMethod>() {
            public int compare(FrameworkMethod a, FrameworkMethod b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return methods;
    }

    @Override
    protected Object createTest() throws Exception {
        return phone.type(getTestClass().getName()).newInstance();
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
