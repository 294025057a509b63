package app.reflect;

import java.lang.reflect.AccessibleObject;

/** Before Java 9 nothing stands in the way: the object is simply made accessible. */
final class PreJava9ReflectionAccessor extends ReflectionAccessor
{
    @Override
    public void makeAccessible(AccessibleObject accessibleobject)
    {
        accessibleobject.setAccessible(true);
    }
}
