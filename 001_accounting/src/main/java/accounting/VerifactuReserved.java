package accounting;

class VerifactuReserved {
}
