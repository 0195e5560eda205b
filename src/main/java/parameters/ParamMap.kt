package parameters

/** The map event params travel in. */
class ParamMap<K, V>(capacity: Int = 16) : HashMap<K, V>(capacity)
