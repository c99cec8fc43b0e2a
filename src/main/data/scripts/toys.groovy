// Ticks the toys that you have; other scripts read them with loadBoolean("toys.<item>")
def items = ["a ball", "a puzzle", "a kite"]
def ticks = getBooleans("Which toys do you have?", items, items.collect { loadBoolean("toys." + it) ?: false })
items.eachWithIndex { item, i -> save("toys." + item, ticks[i]) }
show("Kept.")
