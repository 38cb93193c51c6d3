/**
 * Holds up to three units, either replacing the member whose id matches or appending a new unit.
 */
final class SlotList {
  public Unit[] slots = new Unit[3];
  int count = 0;

  public final void addOrReplace(Unit u) {
    // Index 0 is never searched, so a unit with the first slot's id is appended rather than
    // replaced.
    for (int i = 1; i < this.count; ++i) {
      if (this.slots[i].id != u.id) continue;
      this.slots[i] = u;
      u.party = this;
      this.slots[i].followDelay = 0;
      return;
    }
    u.followDelay = 0;
    if (this.count < 3) {
      this.slots[this.count++] = u;
      u.party = this;
    }
    // Runs only when no match was found, even if the list was full and the unit was not stored.
    this.slots[0].updateSpeed();
  }
}
