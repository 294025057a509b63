package app.reflect;

import com.google.gson.JsonIOException;

import java.lang.reflect.AccessibleObject;

/** From Java 9 the module system may refuse access; a refusal is reported, not passed over. */
final class Java9ReflectionAccessor extends ReflectionAccessor
{
    @Override
    public void makeAccessible(AccessibleObject accessibleobject)
    {
        if(!accessibleobject.trySetAccessible())
            throw new JsonIOException("Failed making " + accessibleobject + " accessible: the module system refuses it");
    }
}
