/*
 * Creates a model through a factory by trying three of its creation methods in turn, falling back
 * each time the factory's class has no implementation of the one tried.
 */
package app.viewmodel;

import androidx.lifecycle.M_2;
import androidx.lifecycle.N_2;

import w4.a_2;
import y4.l_2;
import D4.b_2;

public abstract class CreationHelper {
    public static final M_2 create(N_2.c_2 factory, b_2 modelClass, CreationExtras extras) {
        l_2.f(factory, "factory");
        l_2.f(modelClass, "modelClass");
        l_2.f(extras, "extras");

        M_2 model;
        try {
            // AbstractMethodError means the factory's class lacks this method; the later attempts
            // pass a_2.a(modelClass), and the last drops the extras.
            model = factory.c(modelClass, extras);
        } catch (AbstractMethodError e) {
            try {
                model = factory.b(a_2.a(modelClass), extras);
            } catch (AbstractMethodError e2) {
                model = factory.a(a_2.a(modelClass));
            }
        }

        return model;
    }
}
