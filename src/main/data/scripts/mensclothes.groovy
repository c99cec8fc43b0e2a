// Ticks the men's clothes that you have; other scripts read them with loadBoolean("mensclothes.<item>")
def items = ["a suit", "a tie", "jeans"]
def ticks = getBooleans("Which men's clothes do you have?", items, items.collect { loadBoolean("mensclothes." + it) ?: false })
items.eachWithIndex { item, i -> save("mensclothes." + item, ticks[i]) }
show("Kept.")
